package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.camera.core.impl.SensorCamera;

import com.parse.ParsePush;
import com.richpath.RichPathView;
import com.richpath.pathparser.PathParser;
import com.wellelor.device.WindowSurface;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;
import com.wellelor.server.TbpApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static com.wellelor.CameraTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Total-body photography in the patient app, from sign-in on, against the stand-in server
 * (TbpApi: templates and lesions; RecordsApi: the photos, images of type 2): photos by region of
 * the clinic's template, their review with marked lesions, serial imaging and the sync, and the
 * rules they rest on. The camera is the device stand-in; a picture held to it is the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TbpTest {

    static final String EMAIL = "tbp@example.org";
    static final String PASSWORD = "Photos-2024";

    private StandInServer server;
    private int patient;

    @Before
    public void startServer() throws Exception {
        reset();
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
    }

    @After
    public void stopServer() throws Exception {
        SensorCamera.setScene(null);
        server.stop();
        StandInServer.reset();
        reset();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void aRegionOfTheTemplateIsPhotographedAndListedByDate() throws Exception {
        TbpActivity tbp = openTotalBody(signIn());
        // the simplified template's "trunk - anterior" group: body parts 2 and 3
        FullBodyImagingActivity list = tapPart(tbp, R.id.anterior_rich_path_view, 2);
        Spinner regions = list.findViewById(R.id.fbi_list);
        assertEquals("Body - Front", regions.getSelectedItem());
        // no photo of the region yet: the camera opens on its own
        CameraActivity camera = start(next(list));
        assertEquals("Body - Front", ((android.widget.TextView) camera.findViewById(R.id.text_tbp_group_name)).getText().toString());
        camera.findViewById(R.id.button_capture).performClick();
        View confirm = camera.findViewById(R.id.tbp_right_camera_button);
        assertTrue(AppRunner.settle(confirm::isShown));
        confirm.performClick();
        assertTrue(AppRunner.settle(camera::isFinishing));

        JSONObject image = images().get(0);
        assertEquals(GalleryImage.Type.BODY_PART_IMAGE.ordinal(), image.getInt("image_type"));
        // filed under the group's part of the highest weight: part 3, {facing 0, side -1, site 14}
        assertEquals(14, image.getInt("body_site"));
        assertEquals(0, image.getInt("facing"));
        // back in the region's list, the photo is its row, with its date
        back(camera);
        ListView rows = list.findViewById(R.id.listView);
        assertTrue(AppRunner.settle(() -> rows.getChildCount() == 1));
        assertTrue(AppRunner.visibleTexts(rows).contains(DateUtil.getDate(BodyPartDatabaseHandler.getInstance(list)
                .getImage(image.getInt("ssid")))));

        // the next photo of the region: the earlier one is offered, and shown as a ghost over the preview
        shadowOf(list).clickMenuItem(R.id.action_add);
        CameraActivity again = start(next(list));
        android.view.ViewGroup earlier = again.findViewById(R.id.imagesLayout);
        assertEquals(1, earlier.getChildCount());
        View ghost = again.findViewById(R.id.selection);
        assertTrue(AppRunner.settle(() -> {
            if (!ghost.isShown()) earlier.getChildAt(0).performClick();
            return ghost.isShown();
        }));
        assertEquals(image.getInt("ssid"), ghost.getTag());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aPhotoTakenOnAnotherDeviceIsSyncedAndShownWithItsMarkedLesions() throws Exception {
        int spot = RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", "m-1").put("tag", "Mole")
                .put("body_site", "Torso").put("x", 300).put("y", 400).put("facing", 0).put("mole_type", Mole.TYPE_MOLE));
        int photo = photo(12, 0, -1, "2024-03-05T10:00:00Z");
        TbpApi.addLesion(photo, spot, 0.5, 0.5);
        TbpActivity tbp = openTotalBody(signIn());
        // the sync brought the photo: the "all images" action counts it
        assertTrue(AppRunner.settle(() -> "1".equals(((TextView) shadowOf(tbp).getOptionsMenu().findItem(R.id.action_all)
                .getActionView().findViewById(R.id.action_item_badge)).getText().toString())));
        // only the thumbnail was synced: the full size and the lesions come when it is opened
        FullBodyImagingViewActivity view = openPhoto(tbp);
        View annotation = ((RelativeLayout) view.findViewById(R.id.imageView)).getChildAt(0);
        // the lesion linked to the spot is marked; a tap on it offers the spot
        assertTrue(!shadowOf(view).getOptionsMenu().findItem(R.id.action_mole_profile).isVisible());
        CameraTest.tap(view, annotation.getWidth() / 2f, annotation.getHeight() / 2f + annotationTop(annotation));
        assertTrue(AppRunner.settle(() -> shadowOf(view).getOptionsMenu().findItem(R.id.action_mole_profile).isVisible()));
        shadowOf(view).clickMenuItem(R.id.action_mole_profile);
        android.content.Intent wound = next(view);
        assertEquals(WoundActivity.class.getName(), wound.getComponent().getClassName());
        assertEquals(spot, wound.getIntExtra(view.getString(R.string.mole_id), -1));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void serialImagingGoesThroughTheTemplatesGroupsInOrderSkippingTheExcludedOne() throws Exception {
        TbpActivity tbp = openTotalBody(signIn());
        tbp.findViewById(R.id.serial_imaging_btn).performClick();
        CameraActivity camera = start(next(tbp));
        TextView title = camera.findViewById(R.id.serial_imaging_title);
        TextView progress = camera.findViewById(R.id.serial_imaging_progress);
        Button skip = camera.findViewById(R.id.tbp_left_camera_button);
        // the simplified template has 13 groups, one of them left out of serial imaging
        assertEquals("Head and neck - Front", title.getText().toString());
        assertEquals("1 / 12", progress.getText().toString());

        camera.findViewById(R.id.button_capture).performClick();
        Button next = camera.findViewById(R.id.tbp_right_camera_button);
        assertTrue(AppRunner.settle(next::isShown));
        assertEquals(camera.getString(R.string.next), next.getText().toString());
        next.performClick();
        assertEquals("Body - Front", title.getText().toString());
        assertEquals("2 / 12", progress.getText().toString());
        assertTrue(AppRunner.settle(() -> images().size() == 1));
        JSONObject head = images().get(0);
        assertEquals(11, head.getInt("body_site"));
        assertEquals(0, head.getInt("facing"));

        for (int group = 3; group <= 12; group++) {
            assertEquals(camera.getString(R.string.action_skip), skip.getText().toString());
            skip.performClick();
            assertEquals(group + " / 12", progress.getText().toString());
        }
        assertEquals("Soles of the feet - Bottom", title.getText().toString());
        assertEquals(camera.getString(R.string.done), skip.getText().toString());
        skip.performClick();
        assertTrue(camera.isFinishing());
        assertEquals(1, images().size());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aSerialImagingPushPairsALesionOfTwoDatesAndPhotographsEachLesionOnce() throws Exception {
        int spot = RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", "m-1").put("tag", "Mole")
                .put("body_site", "Torso").put("x", 300).put("y", 400).put("facing", 0).put("mole_type", Mole.TYPE_MOLE));
        int before = photo(12, 0, -1, "2023-05-01T10:00:00Z");
        int after = photo(12, 0, -1, "2024-03-05T10:00:00Z");
        int linked = TbpApi.addLesion(before, spot, 0.40, 0.30);
        TbpApi.addLesion(after, 0, 0.41, 0.31);
        int other = TbpApi.addLesion(after, 0, 0.70, 0.80);
        Activity guide = signIn();
        shadowOf(guide).clickMenuItem(R.id.action_skip);
        WoundListActivity list = start(next(guide));
        assertTrue(AppRunner.settle(() -> find(list.findViewById(R.id.listView), "Spot 1 - Mole") != null));

        // the server found the lesion of the earlier photo again on the later one and pushes the series
        ParsePush.deliver(list.getApplication(), new JSONObject().put("alert", "Serial imaging").put("push_data", new JSONObject()
                .put("action", "serial_imaging").put("patient_ssid", patient).put("alert", "Time for your photos")
                .put("lesion_data_url", TbpApi.PAIRS + "?patient_id=" + patient)));
        NotificationsTest.open(NotificationsTest.next(), PushNotificationActivity.class);
        NotificationsTest.readyDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        android.content.Intent intent = NotificationsTest.next();
        // of the pair, the lesion already linked to the spot stays; the unpaired one follows
        assertEquals(List.of(linked, other), intent.getIntegerArrayListExtra(list.getString(R.string.lesions)));
        CameraActivity camera = start(intent);
        assertEquals("1 / 2", ((TextView) camera.findViewById(R.id.serial_imaging_progress)).getText().toString());
        assertEquals(spot, PageChangeClickListener.Current.getWound(camera).getSsid());
        camera.findViewById(R.id.serial_imaging_next).performClick();
        assertEquals("2 / 2", ((TextView) camera.findViewById(R.id.serial_imaging_progress)).getText().toString());
        // not on the body map yet: it is placed first
        assertTrue(camera.findViewById(R.id.serial_imaging_map_spot).isShown());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- rules ---------------------------------- */

    @Test
    public void aPhotoOpenedWhileTheServerIsUnreachableStaysItsThumbnail() throws Exception {
        photo(12, 0, -1, "2024-03-05T10:00:00Z");
        TbpActivity tbp = openTotalBody(signIn());
        assertTrue(AppRunner.settle(() -> BodyPartDatabaseHandler.getInstance(tbp).getCount(patient, -1, -1, -1) == 1));
        FullBodyImagingActivity list = tapPart(tbp, R.id.anterior_rich_path_view, 2);
        ListView rows = list.findViewById(R.id.listView);
        assertTrue(AppRunner.settle(() -> rows.getChildCount() == 1));
        server.stop();
        rows.getChildAt(0).performClick();
        FullBodyImagingViewActivity view = start(next(list));
        assertTrue(AppRunner.settle(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        assertTrue(view.findViewById(R.id.thumbnailView).isShown());
        assertEquals(0, ((RelativeLayout) view.findViewById(R.id.imageView)).getChildCount());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aGroupIsFiledUnderItsHeaviestPartAndATripleFindsItsGroup() throws Exception {
        TbpTemplate template = new com.google.gson.Gson().fromJson(TbpApi.simplified().toString(), TbpTemplate.class);
        // legs from the front: thighs and lower legs of both sides, each {facing, side, site}
        int[] legs = template.getGroups().get(3).getBody_parts();
        List<int[]> parts = TbpActivity.groupToAllFacingSideSite(legs);
        assertEquals("[0, 1, 2] [0, 0, 2] [0, 1, 1] [0, 0, 1]", text(parts));
        // the right thigh weighs most of them
        assertEquals("[0, 1, 2]", java.util.Arrays.toString(TbpActivity.groupToFacingSideSite(legs)));
        // the trunk's genital part (3) outweighs its torso (2)
        assertEquals("[0, -1, 14]", java.util.Arrays.toString(TbpActivity.groupToFacingSideSite(new int[]{2, 3})));
        assertEquals("legs - anterior", TbpActivity.getGroup(template, 0, 0, 1).getLabel());
        assertEquals("soles - bottom", TbpActivity.getGroup(template, 5, -1, 15).getLabel());
        // the right side's head is part of an excluded group; a triple of no part has none
        assertTrue(TbpActivity.getGroup(template, 2, -1, 11).isIs_excluded());
        assertEquals(null, TbpActivity.getGroup(template, 4, 0, 11));
        assertTrue(TbpActivity.groupToAllFacingSideSite(null).isEmpty());
    }

    @Test
    public void aRegionListsOnlyItsOwnPhotosAndNextGoesOnToTheFollowingRegionWrappingToAll() throws Exception {
        photo(12, 0, -1, "2024-01-01T10:00:00Z");
        photo(9, 0, 1, "2024-02-01T10:00:00Z");
        photo(12, 1, -1, "2024-03-01T10:00:00Z");
        TbpActivity tbp = openTotalBody(signIn());
        assertTrue(AppRunner.settle(() -> BodyPartDatabaseHandler.getInstance(tbp).getCount(patient, -1, -1, -1) == 3));
        FullBodyImagingActivity list = tapPart(tbp, R.id.anterior_rich_path_view, 2);
        Spinner regions = list.findViewById(R.id.fbi_list);
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(List.of("Torso - Front"), names(rows));

        shadowOf(list).clickMenuItem(R.id.action_next);
        assertEquals("Arms - Front", regions.getSelectedItem());
        assertEquals(List.of("Right Arm - Front"), names(rows));
        // from the last region, next wraps past the header to all the photos, newest first
        regions.setSelection(regions.getCount() - 1);
        assertTrue(AppRunner.settle(() -> names(rows).isEmpty()));
        shadowOf(list).clickMenuItem(R.id.action_next);
        assertEquals(1, regions.getSelectedItemPosition());
        assertEquals(List.of("Torso - Back", "Right Arm - Front", "Torso - Front"), names(rows));
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /** The names of the list's rows once it has settled. */
    static List<String> names(ListView rows) {
        AppRunner.settle(() -> !rows.isLayoutRequested());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.list_name)).getText().toString());
        return names;
    }

    static String text(List<int[]> parts) {
        StringBuilder text = new StringBuilder();
        for (int[] part : parts) text.append(text.length() > 0 ? " " : "").append(java.util.Arrays.toString(part));
        return text.toString();
    }

    /** A total-body photo of the patient's on the server, as another device sent it. @return its ssid */
    int photo(int site, int facing, int side, String date) throws Exception {
        return photo(patient, site, facing, side, date);
    }

    static int photo(int patient, int site, int facing, int side, String date) throws Exception {
        Bitmap picture = CameraTest.skin(600, 800);
        return RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", "p-" + site + facing + side + date)
                .put("image_type", GalleryImage.Type.BODY_PART_IMAGE.ordinal()).put("body_site", site).put("facing", facing)
                .put("body_side", side).put("date", date).put("last_modified", date)
                .put("image", Store.saveFile("tbp.jpg", "image/jpeg", CameraTest.jpeg(picture))));
    }

    /** The screen the activity started last, waiting for it as long as a loaded machine may need. */
    static android.content.Intent next(Activity activity) {
        android.content.Intent[] intent = new android.content.Intent[1];
        DoctorSession.await(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen started by " + activity, intent[0]);
        return intent[0];
    }

    /** Forgets the screens and the app's static state, as a new process would. */
    static void reset() throws Exception {
        screens.clear();
        CameraTest.freshProcess();
    }

    /** The running screens, the top one last. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts the activity the intent names over the one on top, which is stopped, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(android.content.Intent intent) throws Exception {
        if (!screens.isEmpty() && !screens.get(screens.size() - 1).get().isFinishing())
            screens.get(screens.size() - 1).pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The user leaves the app from the top screen and comes back to it. */
    static void leaveAndReturn() {
        screens.get(screens.size() - 1).pause().stop().restart().resume();
    }

    /** The finished screen goes, and the one below comes back to the front. */
    static void back(Activity finished) {
        assertTrue(screens.remove(screens.size() - 1).get() == finished);
        screens.get(screens.size() - 1).restart().resume();
    }

    /** All the photos from the menu, then the only one, once its full size is shown. */
    static FullBodyImagingViewActivity openPhoto(TbpActivity tbp) throws Exception {
        assertTrue(AppRunner.settle(() -> shadowOf(tbp).getOptionsMenu().findItem(R.id.action_all).getActionView().hasOnClickListeners()));
        shadowOf(tbp).getOptionsMenu().findItem(R.id.action_all).getActionView().performClick();
        FullBodyImagingActivity list = start(next(tbp));
        ListView rows = list.findViewById(R.id.listView);
        assertTrue(AppRunner.settle(() -> rows.getChildCount() == 1));
        assertEquals("Torso - Front", ((TextView) rows.getChildAt(0).findViewById(R.id.list_name)).getText().toString());
        rows.getChildAt(0).performClick();
        FullBodyImagingViewActivity view = start(next(list));
        RelativeLayout holder = view.findViewById(R.id.imageView);
        assertTrue(AppRunner.settle(() -> holder.getChildCount() == 1 && holder.getChildAt(0).getWidth() > 0));
        return view;
    }

    /** The patient's images on the server. */
    List<JSONObject> images() {
        try {
            return RecordsApi.list(RecordsApi.IMAGE, patient);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The view's top in the window, for taps on the screen. */
    static float annotationTop(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    /** Signs in through the login form and gives the guide the app shows first, with its side menu. */
    Activity signIn() throws Exception {
        return signIn(server);
    }

    static Activity signIn(StandInServer server) throws Exception {
        LoginActivity login = AppRunner.startLogin();
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        return start(next(login));
    }

    /** "Total body" from the side menu, once the template fetched at sign-in is stored. */
    TbpActivity openTotalBody(Activity withMenu) throws Exception {
        return openTotalBody(withMenu, patient);
    }

    static TbpActivity openTotalBody(Activity withMenu, int patient) throws Exception {
        assertTrue(DoctorSession.await(() -> new TbpTemplateDatabaseHandler(withMenu).getTbpTemplate(patient) != null));
        View entry = find(withMenu.findViewById(R.id.menuLayout), withMenu.getString(R.string.menu_total_body));
        assertNotNull("no total body entry in the menu", entry);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
        return start(next(withMenu));
    }

    /** Taps the middle of a body part's outline on one of the views; the screen it opened. */
    static <T extends Activity> T tapPart(TbpActivity tbp, int view, int part) throws Exception {
        RichPathView paths = tbp.findViewById(view);
        assertTrue(AppRunner.settle(() -> paths.getWidth() > 0));
        Patient patient = PageChangeClickListener.Current.getPatient(tbp);
        Region region = new Region();
        region.setPath(PathParser.createPathFromPathData(tbp.getString(
                TbpActivity.getPathsForPoseAndGender(patient.getGender(), 0)[part - 1])), new Region(0, 0, 600, 1186));
        Rect bounds = region.getBounds();
        float scale = Math.min(paths.getWidth() / 600f, paths.getHeight() / 1186f);
        float x = (paths.getWidth() - 600 * scale) / 2 + bounds.exactCenterX() * scale;
        float y = (paths.getHeight() - 1186 * scale) / 2 + bounds.exactCenterY() * scale;
        long now = SystemClock.uptimeMillis();
        paths.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        paths.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return start(next(tbp));
    }
}
