package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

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
 * A spot's detail screen: its checkups with their photos, self-exam results and diagnoses, the
 * full-screen photo, and deleting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SpotDetailTest {

    private static final String EMAIL = "spot@example.org";
    private static final String PASSWORD = "Spots-2024";

    private StandInServer server;
    private int patient;
    private int mole, checkup, image;
    private String path;

    @Before
    public void startServer() throws Exception {
        freshProcess();
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
    }

    /** A spot with one checkup; with a photo and a doctor's diagnosis when asked. */
    private void seedSpot(boolean photoAndDiagnosis) throws Exception {
        mole = RecordsApi.add(RecordsApi.MOLE, patient, spotJson("b-1", "Mole", "Back", "2024-04-01T10:00:00Z"));
        checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-1").put("mole_id", mole)
                .put("date", "2024-04-02T09:00:00Z").put("last_modified", "2024-04-02T09:00:00Z"));
        if (!photoAndDiagnosis) return;
        path = Store.saveFile("spot.png", "image/png", png());
        image = RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", "i-1").put("checkup_id", checkup)
                .put("image_type", GalleryImage.Type.MICROIMAGE.ordinal()).put("image", path).put("date", "2024-04-02T09:00:00Z"));
        RecordsApi.add(RecordsApi.DIAGNOSIS, patient, new JSONObject().put("uuid", "d-1").put("checkup_id", checkup)
                .put("status_id", Diagnosis.normal).put("primary_diagnosis_name", "Benign nevus").put("doctor", "Dr. Lee")
                .put("notes", "Looks fine").put("date", "2024-04-03T09:00:00Z").put("creation_date", "2024-04-03T09:00:00Z"));
    }

    @After
    public void stopServer() {
        server.stop();
        StandInServer.reset();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void spotDetailShowsTheCheckupsAndTheirDiagnosis() throws Exception {
        seedSpot(true);
        WoundActivity spot = openSpot();
        awaitList(spot, "Apr 2, 2024");
        List<String> texts = rows(spot);
        assertTrue(texts.toString(), texts.contains("Benign nevus"));
        assertEquals("Mole", ((TextView) spot.findViewById(R.id.wound_name)).getText().toString());

        // the diagnosis opens the spot's previous diagnoses
        row(spot, "Benign nevus").findViewById(R.id.list_diagnosis).performClick();
        Intent intent = next(spot);
        assertEquals(PreviousDiagnosesActivity.class.getName(), intent.getComponent().getClassName());
        PreviousDiagnosesActivity diagnoses = Robolectric.buildActivity(PreviousDiagnosesActivity.class, intent).setup().get();
        AppRunner.settle(() -> false);
        List<String> shown = AppRunner.visibleTexts(diagnoses.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Benign nevus"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aCheckupsPhotoOpensFullScreenWithItsFullSizeDownloaded() throws Exception {
        seedSpot(true);
        WoundActivity spot = openSpot();
        awaitList(spot, "Apr 2, 2024");
        assertTrue(ImageDatabaseHandler.getInstance(spot).getImageList(PageChangeClickListener.Current.getWound(spot),
                GalleryImage.Type.MICROIMAGE.ordinal()).get(0).getFullsize() == null);
        row(spot, "Apr 2, 2024").performClick();
        Intent intent = next(spot);
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // only the thumbnail was on the device: the full size comes from the server's file
        assertTrue(AppRunner.settle(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        Image shown = ImageDatabaseHandler.getInstance(view).getImage(PageChangeClickListener.Current.getImage(view));
        assertEquals("i-1", shown.getUuid());
        assertTrue(shown.getFullsize().length > 0);
        assertNotNull(((ImageView) view.findViewById(R.id.imageView)).getDrawable());
        assertEquals("Apr 2, 2024", ((TextView) view.findViewById(R.id.image_date)).getText().toString());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void deletingASpotFromItsScreenDeletesItWithItsCheckupsHereAndOnTheServer() throws Exception {
        seedSpot(false);
        WoundActivity spot = openSpot();
        awaitSettled(spot);
        Checkup local = CheckupDatabaseHandler.getInstance(spot).getCheckupList(PageChangeClickListener.Current.getWound(spot)).get(0);

        shadowOf(spot).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mole", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the spots list comes back without it
        Intent again = next(spot);
        assertEquals(WoundListActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(spot.isFinishing());
        WoundListActivity list = Robolectric.buildActivity(WoundListActivity.class, again).setup().get();
        awaitList(list, list.getString(R.string.placeholder_mole));
        // on the device both are flagged deleted, or already removed by the list's sync
        Wound gone = WoundDatabaseHandler.getInstance(list).getMole(mole);
        assertTrue(gone == null || gone.getIs_deleted());
        Checkup goneCheckup = CheckupDatabaseHandler.getInstance(list).getCheckup(local);
        assertTrue(goneCheckup == null || goneCheckup.getIs_deleted());
        // the server flagged the spot and its checkup; nothing waits in the queue
        assertTrue(RecordsApi.get(RecordsApi.MOLE, mole).getBoolean("is_deleted"));
        assertTrue(RecordsApi.get(RecordsApi.CHECKUP, checkup).getBoolean("is_deleted"));
        assertTrue(SyncDatabaseHandler.getInstance(list).getNotSyncedListFromDB().isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    private static NotSyncedObject queue(Activity activity, int path, String json, SyncEntity.Type type) {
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
        Class<?>[] classes = {WoundDatabaseHandler.class, CheckupDatabaseHandler.class, ImageDatabaseHandler.class,
                SyncDatabaseHandler.class, DiagnosisDatabaseHandler.class, SelfExamDatabaseHandler.class,
                BodyPartDatabaseHandler.class, GalleryDatabaseHandler.class, PermissionsDatabaseHandler.class,
                PageChangeClickListener.Current.class, HttpRequest.class, UserDatabaseUtil.class, LoginActivity.class};
        for (Class<?> type : classes) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive() && !field.getType().isEnum()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Signs in through the login form and goes on to the spots list. */
    private WoundListActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent intent = next(login);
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
        AppRunner.settle(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen started by " + activity, intent[0]);
        return intent[0];
    }

    /**
     * Lets the sync scheduler run for the given minutes of the app's clock.
     * @return whether the queue of unsent changes is empty then
     */
    private static boolean awaitSync(Activity activity, int minutes) throws InterruptedException {
        for (int minute = 0; minute < minutes; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(100);
            if (SyncDatabaseHandler.getInstance(activity).getNotSyncedListFromDB().isEmpty()) return true;
        }
        return false;
    }

    /** Clicks a navigation menu entry. @return the screen it started */
    private static Intent menu(Activity activity, String label) {
        View item = find(activity.findViewById(R.id.menu_items), label);
        ((View) item.getParent()).performClick();
        return next(activity);
    }

    /** A spot on the server, as the body map sends it. @return its ssid */
    private int spot(String uuid, String tag, String site, String modified) throws Exception {
        return RecordsApi.add(RecordsApi.MOLE, patient, spotJson(uuid, tag, site, modified));
    }

    private static JSONObject spotJson(String uuid, String tag, String site, String modified) throws Exception {
        return new JSONObject().put("uuid", uuid).put("tag", tag).put("body_site", site).put("body_site_main", site)
                .put("x", 420).put("y", 300).put("facing", 0).put("mole_type", Mole.TYPE_MOLE)
                .put("creation_date", modified).put("last_modified", modified);
    }

    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 640; x++) for (int y = 0; y < 480; y++) image.setRGB(x, y, (x / 3) << 16 | (y / 2) << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The texts of the list's rows on screen. */
    private static List<String> rows(Activity activity) {
        return AppRunner.visibleTexts(activity.findViewById(R.id.listView));
    }

    /** Signs in and opens the seeded spot from the spots list. */
    private WoundActivity openSpot() {
        WoundListActivity list = signIn();
        awaitList(list, "Spot 1 - Mole");
        AppRunner.tapUntilStarted(list, () -> row(list, "Spot 1 - Mole"));
        Intent intent = next(list);
        assertEquals(WoundActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WoundActivity.class, intent).setup().get();
    }

    /** Waits until the screen's sync is over. */
    private static void awaitSettled(Activity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        AppRunner.settle(() -> !refresh.isRefreshing() && !activity.findViewById(R.id.listView).isLayoutRequested());
    }

    /** Waits until no sync is running and the laid-out list shows the text. */
    private static void awaitList(Activity activity, String text) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        View list = activity.findViewById(R.id.listView);
        assertTrue(text + " not in " + rows(activity),
                AppRunner.settle(() -> !refresh.isRefreshing() && !list.isLayoutRequested() && rows(activity).contains(text)));
    }

    private static View row(Activity activity, String name) {
        View view = find(activity.findViewById(R.id.listView), name);
        while (view.getId() != R.id.list_item) view = (View) view.getParent();
        return view;
    }

    private static View find(View root, String text) {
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
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
