/*
 * Runs the patient side of the app against a local HTTP server: sign-in, the spots list filled by
 * synchronisation, pull-to-refresh, sorting, the navigation menu, and changes queued while the
 * server is down. Each test clears process state, starts the server on a free port and creates one
 * patient, whose server id is kept in patient. Records are put on the server through RecordsApi
 * before or after signIn walks the login form to the list. Waiting polls through AppRunner.settle.
 * The helpers awaitList, rows, row and find read laid-out views, which is why the screen is
 * configured tall.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The patient's home: the spots list, its synchronisation with the server, changes made offline
 * and the navigation menu. The screen is tall enough for the lists' rows to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class PatientHomeTest {

    /**
     * Credentials of the one patient each test creates; signIn types them into the login form.
     */
    private static final String EMAIL = "pat@example.org";
    private static final String PASSWORD = "Spots-2024";

    private StandInServer server;
    /**
     * Server id of that patient; every record added through RecordsApi is tied to it.
     */
    private int patient;

    @Before
    public void startServer() throws Exception {
        freshProcess();
        server = StandInServer.start(0);
        // The account must exist before signIn. Tests add spots before signing in so that the
        // first sync brings them.
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
    }

    @After
    public void stopServer() {
        server.stop();
        // The server's static records and sessions outlive stop(), so they are cleared for the
        // next test.
        StandInServer.reset();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void spotsListShowsThePatientsSpotsAndATapOpensTheSpot() throws Exception {
        // One spot with no checkup, and one assessed spot (icon ic_normal) with a checkup and a
        // microimage whose file is saved on the server under path.
        spot("a-1", "Freckle", "Arm", "2024-03-05T10:00:00Z");
        int back = RecordsApi.add(RecordsApi.MOLE, patient, spotJson("b-1", "Mole", "Back", "2024-04-01T10:00:00Z").put("icon", "ic_normal"));
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-1").put("mole_id", back)
                .put("date", "2024-04-02T09:00:00Z").put("last_modified", "2024-04-02T09:00:00Z"));
        String path = Store.saveFile("spot.png", "image/png", png());
        RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", "i-1").put("checkup_id", checkup)
                .put("image_type", GalleryImage.Type.MICROIMAGE.ordinal()).put("image", path).put("date", "2024-04-02T09:00:00Z"));

        WoundListActivity list = signIn();
        awaitList(list, "Spot 2 - Mole");
        List<String> texts = rows(list);
        // Rows are grouped by body site: the site header, then the numbered title, then the update
        // date. The second spot shows its checkup's date, which is later than its own
        // last_modified.
        assertEquals(List.of("Arm", "Spot 1 - Freckle", "Updated Mar 5, 2024", "Back", "Spot 2 - Mole", "Updated Apr 2, 2024"), texts);
        // the spot's photo came with the sync, its thumbnail downloaded from the server's file
        Image image = ImageDatabaseHandler.getInstance(list).getLastImage(back, GalleryImage.Type.MICROIMAGE.ordinal());
        assertEquals(path, image.getImage());
        assertTrue(image.getThumbnail().length > 0);

        // each row shows the spot's place on the body map, and its status once a doctor assessed it
        View row = row(list, "Spot 2 - Mole");
        assertNotNull(((ImageView) row.findViewById(R.id.list_thumbnail)).getDrawable());
        assertEquals(R.drawable.ic_diagnosis_normal, shadowOf(((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId());
        // The unassessed spot has no icon, so its status image stays empty.
        assertNull(((ImageView) row(list, "Spot 1 - Freckle").findViewById(R.id.list_image)).getDrawable());

        // A tap starts the spot screen and records the tapped spot as the current selection, which
        // that screen reads.
        row.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(WoundActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("b-1", PageChangeClickListener.Current.getWound(list).getUuid());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void pullToRefreshBringsWhatChangedOnTheServer() throws Exception {
        spot("a-1", "Freckle", "Arm", "2024-03-05T10:00:00Z");
        WoundListActivity list = signIn();
        awaitList(list, "Spot 1 - Freckle");

        // Added after the first sync, so only a refresh can bring the spot, its checkup and its
        // clinical image.
        int face = spot("f-1", "Scar", "Face", "2024-05-01T10:00:00Z");
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-2").put("mole_id", face)
                .put("date", "2024-05-02T09:00:00Z").put("last_modified", "2024-05-02T09:00:00Z"));
        RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", "i-2").put("checkup_id", checkup)
                .put("image_type", GalleryImage.Type.CLINICAL.ordinal()).put("image", Store.saveFile("scar.png", "image/png", png()))
                .put("date", "2024-05-02T09:00:00Z"));
        pullToRefresh(list);

        awaitList(list, "Spot 2 - Scar");
        assertEquals(List.of("Arm", "Spot 1 - Freckle", "Updated Mar 5, 2024", "Face", "Spot 2 - Scar", "Updated May 2, 2024"), rows(list));
        // The refresh stored the new checkup locally, under the spot looked up by its server id.
        assertEquals(1, CheckupDatabaseHandler.getInstance(list).getCheckupList(WoundDatabaseHandler.getInstance(list).getMole(face)).size());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aSpotDeletedWhileTheServerIsUnreachableIsDeletedThereOnceItAnswers() throws Exception {
        int arm = spot("a-1", "Freckle", "Arm", "2024-03-05T10:00:00Z");
        spot("b-1", "Mole", "Back", "2024-04-01T10:00:00Z");
        WoundListActivity list = signIn();
        awaitList(list, "Spot 2 - Mole");

        // The port is kept so the server can come back on the address the app already holds.
        int port = server.port();
        server.stop();
        shadowOf(list).clickMenuItem(R.id.action_delete);
        // Delete mode shows a small icon on each row; waiting until it is shown ensures the list
        // redrew before the clicks.
        assertTrue(AppRunner.settle(() -> row(list, "Spot 1 - Freckle").findViewById(R.id.list_smallIcon).isShown()));
        View row = row(list, "Spot 1 - Freckle");
        row.findViewById(R.id.list_smallIcon).performClick();
        row.findViewById(R.id.list_buttonDelete).performClick();

        // the list comes back without the spot; the deletion waits in the queue
        Intent again = next(list);
        assertEquals(WoundListActivity.class.getName(), again.getComponent().getClassName());
        WoundListActivity after = Robolectric.buildActivity(WoundListActivity.class, again).setup().get();
        awaitList(after, "Spot 2 - Mole");
        assertFalse(rows(after).contains("Spot 1 - Freckle"));
        // The deletion is one queued entry, and the server's record is still not deleted, so
        // nothing reached it.
        List<NotSyncedObject> queue = SyncDatabaseHandler.getInstance(after).getNotSyncedListFromDB();
        assertEquals(1, queue.size());
        assertFalse(RecordsApi.get(RecordsApi.MOLE, arm).getBoolean("is_deleted"));

        // the scheduler's attempts fail while the server is away; once it answers, one succeeds
        assertFalse(awaitSync(after, 20));
        assertFalse(RecordsApi.get(RecordsApi.MOLE, arm).getBoolean("is_deleted"));
        // Restarting on the saved port makes the app's address valid again; up to 120 clock
        // minutes are allowed for an attempt to succeed.
        server = StandInServer.start(port);
        assertTrue(awaitSync(after, 120));
        assertTrue(RecordsApi.get(RecordsApi.MOLE, arm).getBoolean("is_deleted"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void navigationMenuOpensThePatientsScreens() throws Exception {
        WoundListActivity list = signIn();
        // a patient without spots sees the empty state
        awaitList(list, list.getString(R.string.placeholder_mole));

        // The menu's visible texts must be exactly these nine entries, in this order.
        List<String> entries = AppRunner.visibleTexts(list.findViewById(R.id.menu_items));
        assertEquals(List.of("Home", "My records", "Body map", "Total body", "Quick snap", "Profile", "Settings", "Guide", "Sign out"), entries);
        // these screens open over the list
        assertEquals(BodyMapActivity.class.getName(), menu(list, "Body map").getComponent().getClassName());
        assertEquals(PatientInformationActivity.class.getName(), menu(list, "Profile").getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), menu(list, "Settings").getComponent().getClassName());
        assertEquals(GuideActivity.class.getName(), menu(list, "Guide").getComponent().getClassName());
        assertFalse(list.isFinishing());
        // Home, unlike the four before it, finishes the list.
        Intent home = menu(list, "Home");
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(list.isFinishing());

        // the home page is a root screen: the toolbar button opens the menu instead of going back
        HomePageActivity page = Robolectric.buildActivity(HomePageActivity.class, home).setup().get();
        assertTrue(page.menuDrawer.isDrawerIndicatorEnabled());
        // these replace it
        assertEquals(TbpActivity.class.getName(), menu(page, "Total body").getComponent().getClassName());
        assertEquals(QuickSnapActivity.class.getName(), menu(page, "Quick snap").getComponent().getClassName());
        assertEquals(WoundListActivity.class.getName(), menu(page, "My records").getComponent().getClassName());
        // Sign out returns to login and leaves the HTTP client logged out.
        Intent login = menu(page, "Sign out");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(HttpRequest.isLoggedIn());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theUpArrowOfAScreenThatIsNotTheRootGoesBack() throws Exception {
        WoundListActivity list = signIn();
        // The list was opened without the root-activity extra, so its toolbar shows an up arrow
        // rather than the drawer icon.
        assertFalse(list.getIntent().getBooleanExtra(list.getString(R.string.intent_root_activity), false));
        assertFalse(list.menuDrawer.isDrawerIndicatorEnabled());
        androidx.appcompat.widget.Toolbar toolbar = list.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child; if several exist, the last one is kept.
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) up = toolbar.getChildAt(i);
        }
        // The click must finish the list instead of opening the menu.
        up.performClick();
        assertTrue(list.isFinishing());
    }

    /* ---------------------------------- rules ---------------------------------- */

    @Test
    public void queuedChangesGoInOrderAreRetriedAndANewSpotKeepsItsRowWhenNumbered() throws Exception {
        WoundListActivity list = signIn();
        awaitList(list, list.getString(R.string.placeholder_mole));
        int port = server.port();
        // The server is stopped before anything is queued, so every entry below waits in the
        // queue.
        server.stop();

        // made offline as the body map and the camera make them: a spot, a checkup of it, and a
        // deletion of a spot the server does not hold
        Wound spot = new Wound();
        spot.setPatient_id(patient);
        spot.setTag("New");
        spot.setBody_site("Chest");
        spot.setLast_modified(DateUtil.getDate(0));
        // The spot is queued first. The local row takes the ssid held by the queue entry, and the
        // checkup below refers to that value.
        NotSyncedObject create = queue(list, R.string.url_mole, spot.toJson(list, BodyMapActivity.ADD), SyncEntity.Type.MOLE);
        spot.setSsid(create.getSsid());
        WoundDatabaseHandler.getInstance(list).addMole(spot, true);
        Checkup checkup = new Checkup();
        checkup.setUuid("c-new");
        checkup.setMole_id(spot.getSsid());
        checkup.setPatient_id(patient);
        checkup.setDate(DateUtil.getDate(0));
        // The checkup names its spot both by that ssid and by uuid.
        NotSyncedObject check = queue(list, R.string.url_checkup, new JSONObject().put("ssid", -1).put("uuid", "c-new")
                .put("patient_id", patient).put("mole_id", spot.getSsid()).put("mole_uuid", spot.getUuid())
                .put("date", checkup.getDate()).toString(), SyncEntity.Type.CHECKUP);
        checkup.setSsid(check.getSsid());
        CheckupDatabaseHandler.getInstance(list).addCheckup(checkup, true);
        // A deletion of an id the server does not hold; it stays queued after the other entries
        // are sent.
        NotSyncedObject refused = queue(list, R.string.url_delete, new JSONObject().put("user_id", patient).put("ssid", 987654)
                .put("uuid", "gone").put("type", list.getString(R.string.delete_type_mole)).toString(), SyncEntity.Type.MOLE);

        // With the server down, a sync reports failure and the queue keeps all three entries in
        // the order they were added.
        assertFalse(SyncScheduler.syncNow());
        List<NotSyncedObject> queue = SyncDatabaseHandler.getInstance(list).getNotSyncedListFromDB();
        assertEquals(List.of(create.getId(), check.getId(), refused.getId()), List.of(queue.get(0).getId(), queue.get(1).getId(), queue.get(2).getId()));

        server = StandInServer.start(port);
        // After the restart the sync still reports failure because the refused entry remains, but
        // the two entries before it are sent and removed.
        assertFalse(SyncScheduler.syncNow());
        queue = SyncDatabaseHandler.getInstance(list).getNotSyncedListFromDB();
        assertEquals(1, queue.size());
        assertEquals(refused.getId(), queue.get(0).getId());
        // The server gave the spot its own ssid, and the checkup arrived pointing at that number,
        // not at the local one.
        JSONObject sent = RecordsApi.list(RecordsApi.MOLE, patient).get(0);
        assertEquals(spot.getUuid(), sent.getString("uuid"));
        int ssid = sent.getInt("ssid");
        assertEquals(ssid, RecordsApi.list(RecordsApi.CHECKUP, patient).get(0).getInt("mole_id"));
        // the local rows took the server's numbers
        assertEquals(spot.getUuid(), WoundDatabaseHandler.getInstance(list).getMole(ssid).getUuid());
        // No local row is left under the old local ssid.
        assertNull(WoundDatabaseHandler.getInstance(list).getMole(spot.getSsid()));
        assertEquals(ssid, CheckupDatabaseHandler.getInstance(list).getCheckup(checkup).getMole_id());

        // the spot comes back with the next sync into the same row
        pullToRefresh(list);
        awaitList(list, "Spot 1 - New");
        // One spot exists locally, so the synced record landed in the renumbered row instead of
        // adding a second. The refused deletion is still the only queued entry.
        assertEquals(1, WoundDatabaseHandler.getInstance(list).getMoleList(PageChangeClickListener.Current.getPatient(list)).size());
        assertEquals(1, SyncDatabaseHandler.getInstance(list).getNotSyncedListFromDB().size());
    }

    @Test
    public void aSpotDeletedOnTheServerLeavesTheListAndAFailingServerLeavesItAsItIs() throws Exception {
        int arm = spot("a-1", "Freckle", "Arm", "2024-03-05T10:00:00Z");
        spot("b-1", "Mole", "Back", "2024-04-01T10:00:00Z");
        WoundListActivity list = signIn();
        awaitList(list, "Spot 2 - Mole");

        // Deleting on the server removes the spot from the list and from the local database on the
        // next refresh.
        RecordsApi.delete(RecordsApi.MOLE, arm);
        pullToRefresh(list);
        awaitList(list, "Spot 2 - Mole");
        assertEquals(List.of("Back", "Spot 2 - Mole", "Updated Apr 1, 2024"), rows(list));
        assertNull(WoundDatabaseHandler.getInstance(list).getMole(arm));

        // the server has lost the session: its failure changes nothing on the device
        String lastSync = PageChangeClickListener.Current.getPatient(list).getLast_date();
        StandInServer.reset();
        pullToRefresh(list);
        awaitList(list, "Spot 2 - Mole");
        assertEquals(List.of("Back", "Spot 2 - Mole", "Updated Apr 1, 2024"), rows(list));
        assertEquals(lastSync, PageChangeClickListener.Current.getPatient(list).getLast_date());
    }

    @Test
    public void spotsAreGroupedByBodySiteOrSortedByTheChosenDate() throws Exception {
        // Three spots, two on the same site with different dates. Spot numbers follow the order
        // the spots were added on the server. Under site grouping Arm precedes Back, and the newer
        // spot leads within Arm.
        spot("b-1", "Mole", "Back", "2024-01-10T10:00:00Z");
        spot("a-1", "Freckle", "Arm", "2024-03-01T10:00:00Z");
        spot("a-2", "Dot", "Arm", "2024-02-01T10:00:00Z");
        WoundListActivity list = signIn();
        awaitList(list, "Spot 3 - Dot");
        assertEquals(List.of("Arm", "Spot 2 - Freckle", "Updated Mar 1, 2024", "Spot 3 - Dot", "Updated Feb 1, 2024",
                "Back", "Spot 1 - Mole", "Updated Jan 10, 2024"), rows(list));

        list.findViewById(R.id.sortButton).performClick();
        // patients see neither the colour sort nor the submission apps' status sort
        assertEquals(View.GONE, list.findViewById(R.id.sort_spot_color_radio_btn).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.sort_diagnosis_status_radio_btn).getVisibility());
        // Date created drops the site headers and lists the spots newest first by creation date.
        list.findViewById(R.id.sort_date_created_radio_btn).performClick();
        awaitList(list, "Spot 1 - Mole");
        assertEquals("Sort by: Date created", ((TextView) list.findViewById(R.id.current_sort_type)).getText().toString());
        assertEquals(List.of("Spot 2 - Freckle", "Updated Mar 1, 2024", "Spot 3 - Dot", "Updated Feb 1, 2024",
                "Spot 1 - Mole", "Updated Jan 10, 2024"), rows(list));
    }

    /* ---------------------------------- helpers ---------------------------------- */

    private static NotSyncedObject queue(Activity activity, int path, String json, SyncEntity.Type type) {
        // Builds a queue entry the way the sync queue holds one: BASE_URL plus the path resource,
        // the JSON body, a null third argument, and the type. The add must succeed; callers use
        // the returned object's id and ssid.
        NotSyncedObject object = new NotSyncedObject(WelleLorApplication.BASE_URL + activity.getString(path), json, null, type);
        assertTrue(SyncDatabaseHandler.getInstance(activity).addObject(object));
        return object;
    }

    /**
     * Each test starts the app as a new process would: the tests share one class loader, so the
     * app's process-wide state (database handler singletons, the current selection, the HTTP
     * client's context and cookies) would otherwise point at the previous test's app.
     */
    private static void freshProcess() throws Exception {
        AppRunner.freshProcess();
    }

    /** Signs in through the login form and goes on to the spots list. */
    private WoundListActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        // The base URL is set on the started login screen, pointing the app at this test's server
        // port.
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent intent = next(login);
        // When the guide is started instead of the list, the patient skips it, and the next
        // started screen must then be the list.
        if (intent.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            // the first run shows the guide, which the patient skips
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
            shadowOf(guide).clickMenuItem(R.id.action_skip);
            intent = next(guide);
        }
        assertEquals(WoundListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WoundListActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        Intent[] intent = new Intent[1];
        // Polls until the activity has started another screen. The one-slot array lets the lambda
        // hand the intent out; if none came, the assertion names the activity.
        AppRunner.settle(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen started by " + activity, intent[0]);
        return intent[0];
    }

    /**
     * Lets the sync scheduler run for the given minutes of the app's clock.
     * @return whether the queue of unsent changes is empty then
     */
    private static boolean awaitSync(Activity activity, int minutes) throws InterruptedException {
        // Each step advances the main looper's clock by one minute so timed sync attempts fire,
        // then sleeps 100 ms of real time so work on other threads can finish before the queue is
        // read. For 20 minutes that is at most 20 checks and about 2 seconds.
        for (int minute = 0; minute < minutes; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(100);
            if (SyncDatabaseHandler.getInstance(activity).getNotSyncedListFromDB().isEmpty()) return true;
        }
        return false;
    }

    /** Clicks a navigation menu entry. @return the screen it started */
    private static Intent menu(Activity activity, String label) {
        // The label's TextView is found in the menu, and the click goes to its parent, the menu
        // row.
        View item = find(activity.findViewById(R.id.menu_items), label);
        ((View) item.getParent()).performClick();
        return next(activity);
    }

    /** A spot on the server, as the body map sends it. @return its ssid */
    private int spot(String uuid, String tag, String site, String modified) throws Exception {
        // Returns the ssid the server assigned.
        return RecordsApi.add(RecordsApi.MOLE, patient, spotJson(uuid, tag, site, modified));
    }

    private static JSONObject spotJson(String uuid, String tag, String site, String modified) throws Exception {
        // Every spot shares one map position and facing. The one date fills both creation_date and
        // last_modified, so ordering by either date follows it.
        return new JSONObject().put("uuid", uuid).put("tag", tag).put("body_site", site).put("body_site_main", site)
                .put("x", 420).put("y", 300).put("facing", 0).put("mole_type", Mole.TYPE_MOLE)
                .put("creation_date", modified).put("last_modified", modified);
    }

    private static byte[] png() throws Exception {
        // A 64 by 48 gradient with red x*4 and green y*5; at x=10, y=3 the pixel is 0x280F00. The
        // values stay below 256, so no channel overflows.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The texts of the list's rows on screen. */
    private static List<String> rows(Activity activity) {
        // Only rows currently visible count, which is why the screen is configured tall.
        return AppRunner.visibleTexts(activity.findViewById(R.id.listView));
    }

    /** Waits until no sync is running and the laid-out list shows the text. */
    private static void awaitList(Activity activity, String text) {
        // Settles only when three conditions hold together: no refresh spinner, no pending layout,
        // and the text among the visible rows. On failure the message lists the rows that were
        // seen.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        View list = activity.findViewById(R.id.listView);
        assertTrue(text + " not in " + rows(activity),
                AppRunner.settle(() -> !refresh.isRefreshing() && !list.isLayoutRequested() && rows(activity).contains(text)));
    }

    private static View row(Activity activity, String name) {
        // Climbs from the matched text to the enclosing list_item view; the name must be on screen
        // for find to return a view.
        View view = find(activity.findViewById(R.id.listView), name);
        while (view.getId() != R.id.list_item) view = (View) view.getParent();
        return view;
    }

    private static View find(View root, String text) {
        // Depth-first search in child order that returns the first TextView whose text equals the
        // argument exactly, or null when none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Pulls the list down to refresh it. The spinner's slide-in is a view animation, which
     * Robolectric does not run, so the listener it would call at its end is called here.
     */
    private static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        // mListener is the layout's private refresh listener, read by reflection.
        // setRefreshing(true) runs first so the spinner is showing during the refresh, and
        // awaitList then waits for it to stop.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
