/*
 * Robolectric tests of the body map screen. Before and after each test the app's static state is
 * reset, and a StandInServer on a local port receives the app's requests. Taps are aimed by
 * projecting 3D body coordinates to screen pixels with the camera positions BodyMapUtils defines.
 * The "jobs" tests go through sign-in, the spots list or the navigation menu, and a sync with the
 * server. The "rules" tests write a patient and spots straight into the local databases and open
 * the screen with a task extra.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The body map: adding, selecting and moving spots, navigating the body, and returning
 * the chosen spot to the screen that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyMapTest {

    /**
     * Started fresh for each test in startServer and stopped in stopServer.
     */
    private StandInServer server;

    /**
     * freshProcess runs before the server starts, so database handlers, the session and other
     * static state from an earlier test cannot reach this test's server or data.
     */
    @Before
    public void startServer() throws Exception {
        freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    /**
     * Stopping and resetting the server clears its accounts and records. The second freshProcess
     * then hands later test classes a clean static state.
     */
    @After
    public void stopServer() throws Exception {
        server.stop();
        StandInServer.reset();
        // later test classes find the process state as a new process has it
        freshProcess();
    }

    /* ---------- helpers of the area ---------- */

    /**
     * Forgets what an earlier test left in the app's static state (database handlers, the current
     * user and patient), as a new process would.
     */
    static void freshProcess() throws Exception {
        AppRunner.freshProcess();
    }

    /** The camera of the whole body, front, as the screen starts (BodyMapUtils). */
    static float[][] front(boolean male) {
        // Returns an {eye, target} pair; the flag picks the male or the female defaults. The inner
        // arrays are BodyMapUtils's own arrays, not copies, so a caller that wrote into them would
        // move the app's camera too.
        return male ? new float[][]{BodyMapUtils.defaultFrontTorsoPositionCameraM, BodyMapUtils.defaultFrontTorsoPositionTargetM}
                : new float[][]{BodyMapUtils.defaultFrontTorsoPositionCameraF, BodyMapUtils.defaultFrontTorsoPositionTargetF};
    }

    /** The same camera turned to the back. */
    static float[][] back(boolean male) {
        float[][] camera = front(male);
        // Negates only the eye's z and keeps the target array. The camera therefore looks at the
        // same point from the other side: an eye with positive z, in front of the body, moves
        // behind it.
        return new float[][]{{camera[0][0], camera[0][1], -camera[0][2]}, camera[1]};
    }

    /** Where a point of the body shows on the screen, seen from the camera {eye, target}. */
    static float[] screen(float[][] camera, float x, float y, float z) {
        Context context = RuntimeEnvironment.getApplication();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        float[] view = new float[16], projection = new float[16], mvp = new float[16], clip = new float[4];
        // The view matrix uses (0, 1, 0) as up, so the body stands upright on screen. No model
        // matrix is applied, which means body coordinates are used directly as world coordinates.
        Matrix.setLookAtM(view, 0, camera[0][0], camera[0][1], camera[0][2], camera[1][0], camera[1][1], camera[1][2], 0, 1, 0);
        // A 40-degree vertical field of view, the screen's aspect ratio, and near and far planes
        // at 0.05 and 30. Taps land on the intended body point only while these values match the
        // ones the screen renders with.
        Matrix.perspectiveM(projection, 0, 40f, 1f * width / height, 0.05f, 30f);
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
        Matrix.multiplyMV(clip, 0, mvp, 0, new float[]{x, y, z, 1}, 0);
        // The perspective divide maps the point into the range -1 to 1. x is then scaled to 0 to
        // width. y is flipped because screen rows grow downwards. For example, the camera target
        // projects to (0, 0) and lands at (width/2, height/2); a point at the top of the view has
        // y = 1 and lands on row 0.
        return new float[]{(clip[0] / clip[3] + 1) / 2 * width, (1 - clip[1] / clip[3]) / 2 * height};
    }

    /** Taps the screen at a point, as a finger does: down, then up. */
    static void tap(BodyMapActivity activity, float[] point) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same spot, 60 ms apart, which reads as a tap rather than a drag or a
        // long press.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0);
        MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, point[0], point[1], 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        // A condition that holds at once makes settle run the main looper a single time. The tap's
        // handling then finishes before the caller reads the selection.
        AppRunner.settle(() -> true);
    }

    /** Lets the camera's animated moves end. */
    static void waitForCamera() {
        // Moves the paused main looper's clock forward by two seconds, which runs the animation's
        // queued frames without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static String label(BodyMapActivity activity) {
        // The second body-site label, where the screen names the selected spot's site.
        return ((TextView) activity.findViewById(R.id.bodySiteLabel2)).getText().toString();
    }

    /** A patient of this device, made the current user and patient, as after a patient's login. */
    static Patient patient(int ssid, int gender) {
        Context context = RuntimeEnvironment.getApplication();
        Patient patient = new Patient();
        // In these tests gender 1 goes with the male camera and gender 0 with the female one.
        patient.setSsid(ssid);
        patient.setUuid("patient-" + ssid);
        patient.setFirst_name("Ann");
        patient.setLast_name("Lee");
        patient.setGender(gender);
        PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
        // Stores the patient in the local database and closes the handler. Making it both the
        // current user and the current patient then matches the state after a patient's own login.
        patientDB.addPatient(patient);
        patientDB.close();
        PageChangeClickListener.Current.setUser(context, patient);
        PageChangeClickListener.Current.setPatient(context, patient);
        return patient;
    }

    static BodyMapActivity open(Intent intent) {
        // setup takes the activity through create, start and resume. Nothing here checks whether
        // the layout appeared before settle ran out.
        BodyMapActivity activity = Robolectric.buildActivity(BodyMapActivity.class, intent).setup().get();
        AppRunner.settle(() -> activity.findViewById(R.id.swipeRefreshLayout) != null);
        return activity;
    }

    /** A spot of the patient stored on this device, at a point of the body with its normal's z. */
    static Wound spot(Patient patient, int ssid, String site, float x, float y, float z, float zn) {
        Wound spot = new Wound();
        spot.setSsid(ssid);
        spot.setUuid("spot-" + ssid);
        spot.setPatient_id(patient.getSsid());
        spot.setBody_site_main(site);
        spot.setX3d(x);
        spot.setY3d(y);
        spot.setZ3d(z);
        // zn is the z of the spot's normal. Its sign marks the side of the body the spot faces;
        // the marker test uses 1 for front spots and -1 for the back spot.
        spot.setZn(zn);
        // The spot is stored locally only, so the server never sees these spots.
        WoundDatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).addMole(spot, true);
        return spot;
    }

    static Intent bodyMap(int task) {
        // The task extra chooses what the screen does, such as ADD, SELECT or REPLACE.
        return new Intent(RuntimeEnvironment.getApplication(), BodyMapActivity.class).putExtra("task", task);
    }

    /** A patient account on the server, with its name and gender. @return its ssid */
    static int account(String email, int gender) throws JSONException {
        // addAccount returns the new account's ssid, which is also the patient id used for server
        // records.
        int ssid = StandInServer.addAccount(email, "Secret123", 1);
        // The profile gets a name and a gender, so the app that downloads it at sign-in shows the
        // matching body.
        Store.accounts.get(ssid).profile.put("first_name", "Ann").put("last_name", "Lee").put("gender", gender);
        return ssid;
    }

    /**
     * Signs the patient in through the login form and skips the guide to the spots list, the
     * patient's home.
     */
    static WoundListActivity signIn(String email) {
        // SignInTest.signIn fills in the login form and returns the intent of the next screen,
        // which is the guide.
        Intent next = SignInTest.signIn(AppRunner.startLogin(), email, "Secret123");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        // Skipping the guide must lead to the spots list, the patient's home screen.
        shadowOf(guide).clickMenuItem(R.id.action_skip);
        Intent home = shadowOf(guide).getNextStartedActivity();
        assertEquals(WoundListActivity.class.getName(), home.getComponent().getClassName());
        WoundListActivity list = Robolectric.buildActivity(WoundListActivity.class, home).setup().get();
        // Waits until the list's first refresh has finished, so spots from the server are stored
        // on the device before the caller opens the body map.
        AppRunner.settle(() -> !((SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return list;
    }

    /** A spot of the patient on the server, on the male body's chest (left of the sternum). */
    static int serverSpot(int patient, String uuid, String tag) throws JSONException {
        // The spot lies at the same chest point the tests tap, (0.08, 1.3, 0.088), and its normal
        // (0.3, 0, 0.95) points mostly forwards, so the front view can pick it. RecordsApi.add
        // returns the spot's ssid.
        return RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", uuid).put("tag", tag)
                .put("body_site_main", "Chest").put("x3d", 0.08).put("y3d", 1.3).put("z3d", 0.088)
                .put("xn", 0.3).put("yn", 0).put("zn", 0.95).put("mole_type", Mole.TYPE_MOLE));
    }

    /** The spots list's add button: the body map, placing a new spot. */
    static BodyMapActivity addSpot(WoundListActivity list) {
        shadowOf(list).clickMenuItem(R.id.action_add);
        // The add button starts the body map. The test builds it from the started intent, because
        // Robolectric does not launch activities on its own.
        return open(shadowOf(list).getNextStartedActivity());
    }

    /** The navigation menu's body map entry: the body map, selecting a spot. */
    static BodyMapActivity bodyMapFromMenu(Activity screen) {
        // Looks up the menu entry by its label, then clicks the label's parent row.
        View entry = find(screen.findViewById(R.id.menu_items), screen.getString(R.string.menu_body_map));
        ((View) entry.getParent()).performClick();
        return open(shadowOf(screen).getNextStartedActivity());
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        // Searches depth first, children in order, and returns the first text view whose text is
        // exactly the given string, or null when none matches.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Closes the help the body map shows on its first visit, as a user does. */
    static void closeHelp() {
        // Waits until the newest dialog is the body map's help dialog, then closes it with its OK
        // button.
        assertTrue(AppRunner.settle(() -> ShadowDialog.getLatestDialog() instanceof NavigateCustomDialogBodyMapActivity));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
    }

    /**
     * Lets the sync scheduler's planned syncs run (one planned 30 s after each change queued, e.g.
     * while a sync ran), and waits until they have sent every queued change and what is sent holds.
     */
    static void sync(AppRunner.Condition sent) {
        // A one-element array, because the lambda below can only capture effectively final locals.
        // It holds the real time at which looper time was last moved forward; starting at 0, the
        // first poll jumps at once.
        long[] planned = {0};
        assertTrue(AppRunner.settle(() -> {
            if (System.currentTimeMillis() - planned[0] > 1000) {
                planned[0] = System.currentTimeMillis();
                // At most once per real second, looper time jumps 31 seconds, so a sync planned 30
                // seconds out becomes due and runs. Real time in between lets the sync's network
                // work finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            }
            // Done only when no change is left unsynced and the caller's condition holds, for
            // example that the server shows the expected record.
            return SyncDatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).getNotSyncedListFromDB().isEmpty() && sent.holds();
        }));
    }

    static void sync() {
        sync(() -> true);
    }

    /* ---------- jobs ---------- */

    @Test
    public void aPatientAddsASpotByTappingTheBody() throws Exception {
        // Gender 1 makes the app show the male body, which the front(true) camera below assumes.
        account("ann@example.com", 1);
        BodyMapActivity map = addSpot(signIn("ann@example.com"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.spotTypeSelection).getVisibility());
        // A new spot first needs a type; General is chosen here and checked below as TYPE_GENERAL.
        map.findViewById(R.id.spotTypeGeneral).performClick();

        // The tap is aimed at z 0.1, slightly in front of the chest. The rules test below shows
        // the spot is placed on the body's surface at the hit point.
        Wound spot = place(map, screen(front(true), 0.08f, 1.30f, 0.1f));
        assertEquals("Chest", spot.getBody_site_main());
        assertEquals(Mole.TYPE_GENERAL, spot.getType());
        // Facing 0 marks a spot on the front of the body; the back gives 1.
        assertEquals(0, spot.getFacing());
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(WoundActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(spot.getUuid(), opened.getStringExtra(map.getString(R.string.uuid)));

        // For a signed-in patient, the user id is the server's patient ssid, the key RecordsApi
        // files the spots under.
        int patient = PageChangeClickListener.Current.getUserId(map);
        sync();
        // Exactly one record means the new spot was sent once, not again by a later planned sync.
        assertEquals(1, RecordsApi.list(RecordsApi.MOLE, patient).size());
        JSONObject onServer = RecordsApi.list(RecordsApi.MOLE, patient).get(0);
        assertEquals(spot.getUuid(), onServer.getString("uuid"));
        assertEquals("Chest", onServer.getString("body_site_main"));
        assertEquals(Mole.TYPE_GENERAL, onServer.getInt("mole_type"));
        assertEquals(spot.getX3d(), (float) onServer.getDouble("x3d"), 1e-4f);
        // the local spot now has the server's ssid
        assertEquals(onServer.getInt("ssid"), WoundDatabaseHandler.getInstance(map).getMole(map.getString(R.string.uuid), spot.getUuid()).getSsid());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aPatientSelectsASpotOnTheBodyAndOpensIt() throws Exception {
        // The spot exists only on the server; it reaches the device through the sign-in's sync.
        int spot = serverSpot(account("dee@example.com", 1), "spot-d", "Birthmark");
        BodyMapActivity map = bodyMapFromMenu(signIn("dee@example.com"));
        float[] onSpot = screen(front(true), 0.08f, 1.30f, 0.088f);
        // the spot came with the sync; a tap away from it selects nothing
        tap(map, screen(front(true), -0.085f, 0.70f, 0.08f));
        assertNull(map.getSelected());
        // Five pixels right and five up from the spot's centre still select it, so a tap near a
        // marker is enough.
        tap(map, new float[]{onSpot[0] + 5, onSpot[1] - 5});
        assertEquals(spot, map.getSelected().getSsid());
        assertEquals("Chest", label(map));

        shadowOf(map).clickMenuItem(R.id.action_next);
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(WoundActivity.class.getName(), opened.getComponent().getClassName());
        WoundActivity wound = Robolectric.buildActivity(WoundActivity.class, opened).setup().get();
        // The spot's tag is shown as its name on the spot screen.
        assertEquals("Birthmark", ((TextView) wound.findViewById(R.id.wound_name)).getText().toString());
        assertEquals("spot-d", PageChangeClickListener.Current.getWound(wound).getUuid());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aSelectedSpotTakesTheQuickSnapsBeingAssigned() throws Exception {
        int ssid = account("fay@example.com", 1);
        int spot = serverSpot(ssid, "spot-f", "Freckle");
        WoundListActivity list = signIn("fay@example.com");
        // two quick snaps of the patient's gallery, on the server and on the device, chosen for a
        // profile as QuickSnapActivity does
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<GalleryImage> snaps = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            GalleryImage snap = new GalleryImage();
            snap.setSsid(RecordsApi.add(RecordsApi.IMAGE, ssid, new JSONObject().put("uuid", "snap-" + i)
                    .put("image_type", GalleryImage.Type.MICROIMAGE.ordinal())));
            snap.setUuid("snap-" + i);
            snap.setPatient_id(-1);
            snap.setImage_type(GalleryImage.Type.MICROIMAGE.ordinal());
            snap.setThumbnail(png.toByteArray());
            snap.setFullsize(png.toByteArray());
            GalleryDatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).addImage(snap);
            snaps.add(snap);
        }
        // Marks these snaps as the ones QuickSnapActivity chose for a profile. This is static
        // state, so the finally block below clears it even when an assertion fails.
        QuickSnapProfileView.setShowing(snaps);
        try {
            BodyMapActivity map = bodyMapFromMenu(list);
            tap(map, screen(front(true), 0.08f, 1.30f, 0.088f));
            assertEquals(spot, map.getSelected().getSsid());
            shadowOf(map).clickMenuItem(R.id.action_next);
            // Assigning the snaps happens before the spot screen starts, so the test waits for
            // that start before checking the databases.
            assertTrue(AppRunner.settle(() -> shadowOf(map).peekNextStartedActivity() != null));
            assertEquals(WoundActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

            Wound stored = WoundDatabaseHandler.getInstance(map).getMole(spot);
            // Both snaps now belong to the spot as MICROIMAGE images and have left the gallery.
            assertEquals(2, ImageDatabaseHandler.getInstance(map).getImageList(stored, GalleryImage.Type.MICROIMAGE.ordinal()).size());
            assertTrue(GalleryDatabaseHandler.getInstance(map).getImageList(false, GalleryImage.Type.MICROIMAGE.ordinal()).isEmpty());
            assertFalse(QuickSnapProfileView.isShowing());
            List<JSONObject> onServer = RecordsApi.list(RecordsApi.IMAGE, ssid);
            assertEquals(2, onServer.size());
            assertEquals(spot, onServer.get(0).getInt("mole_id"));
            // The server records both images under the spot, and the assignment also created one
            // checkup.
            assertEquals(1, RecordsApi.list(RecordsApi.CHECKUP, ssid).size());
            assertTrue(AppRunner.crashes.isEmpty());
        } finally {
            // Clears the showing snaps so later tests do not start with them.
            QuickSnapProfileView.stopShowing();
        }
    }

    @Test
    public void aPatientMovesASpotKeepingItsIdentity() throws Exception {
        int ssid = account("eve@example.com", 1);
        int spot = serverSpot(ssid, "spot-e", "Old scar");
        // the spot, chosen on the body map, opens; its body-map picture moves it
        BodyMapActivity chosen = bodyMapFromMenu(signIn("eve@example.com"));
        tap(chosen, screen(front(true), 0.08f, 1.30f, 0.088f));
        shadowOf(chosen).clickMenuItem(R.id.action_next);
        WoundActivity wound = Robolectric.buildActivity(WoundActivity.class, shadowOf(chosen).getNextStartedActivity()).setup().get();
        assertEquals("Old scar", ((TextView) wound.findViewById(R.id.wound_name)).getText().toString());
        // Tapping the spot screen's thumbnail starts the body map in REPLACE mode.
        wound.findViewById(R.id.wound_thumbnail).performClick();
        Intent moving = shadowOf(wound).getNextStartedActivity();
        assertEquals(BodyMapActivity.REPLACE, moving.getIntExtra("task", -1));
        BodyMapActivity map = open(moving);
        // The map opens with the spot's current site already selected.
        assertEquals("Chest", label(map));
        tap(map, screen(front(true), -0.085f, 0.70f, 0.08f));
        // The label names the side and the facing: the body's right thigh, seen from the front.
        assertEquals("Right thigh - Front", label(map));
        shadowOf(map).clickMenuItem(R.id.action_next);
        // In REPLACE mode, next ends the screen rather than opening another one.
        assertTrue(AppRunner.settle(map::isFinishing));

        Wound moved = WoundDatabaseHandler.getInstance(map).getMole(spot);
        assertEquals("spot-e", moved.getUuid());
        assertEquals("Old scar", moved.getTag());
        assertEquals("Thigh", moved.getBody_site_main());
        // Still one spot, with the same ssid, uuid and tag: moving updates the spot in place
        // instead of adding a new one.
        assertEquals(1, WoundDatabaseHandler.getInstance(map).getMoleList(PageChangeClickListener.Current.getPatient(map)).size());
        sync();
        JSONObject onServer = RecordsApi.get(RecordsApi.MOLE, spot);
        assertEquals("Thigh", onServer.getString("body_site_main"));
        assertEquals("spot-e", onServer.getString("uuid"));
        assertEquals("Old scar", onServer.getString("tag"));
        // Only the new position's x is checked, within 0.01 of the tapped point.
        assertEquals(-0.085, onServer.getDouble("x3d"), 0.01);
        assertEquals(1, RecordsApi.list(RecordsApi.MOLE, ssid).size());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /** Taps the middle of the screen, where the camera looks, and returns the spot placed there. */
    static Wound tapMiddle(BodyMapActivity activity) {
        Context context = RuntimeEnvironment.getApplication();
        // The camera looks at its target, which projects to the middle of the screen. In ADD mode
        // this tap places a spot and selects it.
        tap(activity, new float[]{context.getResources().getDisplayMetrics().widthPixels / 2f,
                context.getResources().getDisplayMetrics().heightPixels / 2f});
        return activity.getSelected();
    }

    /** Clicks a button of the screen and lets the camera's move end. */
    static void click(BodyMapActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Waits for the camera move, because a tap made mid-move would hit a different point.
        waitForCamera();
    }

    @Test
    public void aPatientTurnsTheBodyAndZoomsToHeadHandsAndFeet() throws Exception {
        account("cid@example.com", 1);
        BodyMapActivity map = addSpot(signIn("cid@example.com"));
        // the help shows on the first visit, and again from its button
        Dialog help = ShadowDialog.getLatestDialog();
        // The help dialog shows on its own the first time the map opens.
        assertTrue(help instanceof NavigateCustomDialogBodyMapActivity && help.isShowing());
        help.findViewById(R.id.ok_button).performClick();
        assertFalse(help.isShowing());
        map.findViewById(R.id.button_info).performClick();
        // The info button builds a new dialog rather than showing the closed one again.
        assertTrue(ShadowDialog.getLatestDialog() != help && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The whole-body view is centred on the abdomen.
        assertEquals("Abdomen", tapMiddle(map).getBody_site_main());
        click(map, R.id.zoomHead);
        assertEquals("Face", tapMiddle(map).getBody_site_main());
        // body_side 0 is the body's left and 1 its right, as the thigh and buttock labels in the
        // rules test show.
        assertEquals(0, map.getSelected().getBody_side());
        click(map, R.id.zoomHand);
        assertEquals("Hand", tapMiddle(map).getBody_site_main());
        assertEquals(1, map.getSelected().getBody_side());
        // A second tap on the hand button moves to the other hand, which gives body_side 0.
        click(map, R.id.zoomHand);
        assertEquals(0, tapMiddle(map).getBody_side());
        click(map, R.id.zoomFoot);
        assertEquals("Foot", tapMiddle(map).getBody_site_main());
        assertEquals(1, map.getSelected().getBody_side());
        click(map, R.id.zoomBody);
        // Back to the whole body, then turned round. The middle of the back view is the buttocks,
        // with facing 1 and a negative z.
        click(map, R.id.frontBackButton);
        Wound back = tapMiddle(map);
        assertEquals("Buttock", back.getBody_site_main());
        assertEquals(1, back.getFacing());
        assertTrue(back.getZ3d() < 0);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------- rules ---------- */

    @Test
    public void theBodySiteOfATapComesFromTheColourMapOfTheSideHit() {
        // A male patient, made current without signing in or contacting the server.
        patient(41, 1);
        BodyMapActivity activity = open(bodyMap(BodyMapActivity.ADD));
        float[][] front = front(true);

        tap(activity, screen(front, 0.08f, 1.30f, 0.1f));
        Wound spot = activity.getSelected();
        assertEquals("Chest", spot.getBody_site_main());
        assertEquals(0, spot.getFacing());
        // The tap aimed at z 0.1 yields a spot at about 0.088: the hit point on the body's
        // surface, not the aimed point.
        assertEquals(0.088f, spot.getZ3d(), 0.002f); // on the mesh's trunk, not the frontal plane

        // the body's right is on the left of the front view
        tap(activity, screen(front, -0.085f, 0.70f, 0.08f));
        assertEquals("Thigh", activity.getSelected().getBody_site_main());
        // x -0.085 lies on the body's right, which gives body_side 1.
        assertEquals(1, activity.getSelected().getBody_side());
        tap(activity, screen(front, 0.25f, 0.80f, 0.02f));
        assertEquals("Hand", activity.getSelected().getBody_site_main());
        assertEquals(0, activity.getSelected().getBody_side());
        tap(activity, screen(front, 0.045f, 1.66f, 0.085f));
        assertEquals("Face", activity.getSelected().getBody_site_main());

        // beside the body: no spot
        tap(activity, screen(front, -0.40f, 1.20f, 0f));
        assertNull(activity.getSelected());

        // Turns the body; the back(true) camera must match the view after the turn for the taps to
        // land.
        activity.findViewById(R.id.frontBackButton).performClick();
        waitForCamera();
        float[][] back = back(true);
        tap(activity, screen(back, 0f, 1.30f, -0.1f));
        assertEquals("Back", activity.getSelected().getBody_site_main());
        assertEquals(1, activity.getSelected().getFacing());
        tap(activity, screen(back, 0.08f, 0.92f, -0.1f));
        assertEquals("Buttock", activity.getSelected().getBody_site_main());
        assertEquals(0, activity.getSelected().getBody_side());
        // x 0.08 seen from behind is the body's left buttock, side 0.
        assertEquals("Left buttock", label(activity));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aTapSelectsTheNearestMarkerOnTheSideFacingTheCamera() {
        Patient patient = patient(42, 1);
        spot(patient, 101, "Chest", 0.02f, 1.30f, 0.1f, 1f);
        spot(patient, 102, "Chest", 0.08f, 1.30f, 0.1f, 1f);
        spot(patient, 103, "Back", -0.10f, 1.10f, -0.1f, -1f);
        BodyMapActivity activity = open(bodyMap(BodyMapActivity.SELECT));
        float[][] front = front(true);
        float[] first = screen(front, 0.02f, 1.30f, 0.1f);
        float[] second = screen(front, 0.08f, 1.30f, 0.1f);

        // The first two spots sit 0.06 apart along x at the same height. Tapping 40 percent of the
        // way from the first to the second picks the first; 60 percent picks the second. The
        // nearest marker wins.
        tap(activity, new float[]{first[0] + (second[0] - first[0]) * 0.4f, first[1]});
        assertEquals(101, activity.getSelected().getSsid());
        tap(activity, new float[]{first[0] + (second[0] - first[0]) * 0.6f, first[1]});
        assertEquals(102, activity.getSelected().getSsid());
        assertEquals("Chest", label(activity));
        // the spot on the back, right behind the tap, cannot be picked from the front
        tap(activity, screen(front, -0.10f, 1.10f, -0.1f));
        assertNull(activity.getSelected());
        // too far from every spot
        tap(activity, new float[]{first[0] - 25, first[1]});
        assertNull(activity.getSelected());
    }

    /** Taps a point of the body and goes on with the menu's next; returns the spot as stored. */
    static Wound place(BodyMapActivity activity, float[] point) {
        tap(activity, point);
        shadowOf(activity).clickMenuItem(R.id.action_next);
        // Some callers finish with a result while others start the next screen, so either ends the
        // wait.
        AppRunner.settle(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
        // Reads the spot back from the local database by its uuid, so the caller sees what was
        // saved rather than the selection in memory.
        return WoundDatabaseHandler.getInstance(activity).getMole(activity.getString(R.string.uuid), activity.getSelected().getUuid());
    }

    @Test
    public void aGuestPicksTheFemaleOrMaleBody() {
        Context context = RuntimeEnvironment.getApplication();
        // a guest's patient is kept only in memory
        Patient guest = new Patient();
        guest.setGender(1);
        // A guest session: the patient is held in PageChangeClickListener.Current only and is
        // never written to a database.
        PageChangeClickListener.Current.setGuest(context);
        PageChangeClickListener.Current.setPatient(context, guest);
        BodyMapActivity activity = open(bodyMap(BodyMapActivity.ADD));
        // A new spot on a guest's body map starts with the body choice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_gender_selection).getVisibility());

        activity.findViewById(R.id.fButton).performClick();
        waitForCamera(); // and for the new view's layout
        assertEquals(View.GONE, activity.findViewById(R.id.layout_gender_selection).getVisibility());
        // Choosing the female body also sets the guest patient's gender to 0.
        assertEquals(0, PageChangeClickListener.Current.getPatient(context).getGender());
        // the female body is 1.68 m tall: its chest is lower than the male one
        tap(activity, screen(front(false), 0.075f, 1.21f, 0.08f));
        assertEquals("Chest", activity.getSelected().getBody_site_main());
        // The chest hit lies at about 1.21 m, lower than the male chest point at 1.30.
        assertEquals(1.21f, activity.getSelected().getY3d(), 0.01f);
        // A single child shows that the new body view replaced the old one rather than being added
        // next to it.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layout)).getChildCount());
    }

    @Test
    public void theNewSpotGoesBackWithTheExtrasEachCallerReads() {
        Patient patient = patient(43, 0);
        float[] chest = screen(front(false), 0.08f, 1.21f, 0.08f);

        // smart snap: SmartSnapMoleListActivity reads mole_ssid and mole_uuid
        BodyMapActivity activity = open(bodyMap(BodyMapActivity.ADD).putExtra("requestCode", BodyMapActivity.SMART_SNAP_REQUEST));
        // place taps the chest point of the female body and goes on with next, which returns the
        // spot to the calling screen.
        Wound spot = place(activity, chest);
        assertEquals("Chest", spot.getBody_site_main());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(spot.getSsid(), result.getIntExtra(activity.getString(R.string.mole_ssid), 0));
        assertEquals(spot.getUuid(), result.getStringExtra(activity.getString(R.string.mole_uuid)));

        // serial imaging: SerialImagingFragment reads mole_id and uuid
        BodyPartMole lesion = new BodyPartMole();
        activity = open(bodyMap(BodyMapActivity.ADD).putExtra("requestCode", BodyMapActivity.SERIAL_IMAGING_REQUEST)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.serialized_lesions), new Gson().toJson(lesion)));
        // The serialized lesion puts the screen in serial-imaging mode, which gives a different
        // set of result extras.
        assertTrue(activity.isSerialImaging());
        spot = place(activity, chest);
        result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(spot.getSsid(), result.getIntExtra(activity.getString(R.string.mole_id), 0));
        assertEquals(spot.getUuid(), result.getStringExtra(activity.getString(R.string.uuid)));

        // a submission goes on to the camera with the spot, here a new one on the thigh
        activity = open(bodyMap(BodyMapActivity.ADD).putExtra(BodyMapActivity.IS_DERMTECH_SUBMISSION, true)
                .putExtra("requestCode", BodyMapActivity.DERM_TECH_REQUEST));
        spot = place(activity, screen(front(false), 0.08f, 0.65f, 0.07f));
        assertEquals("Thigh", spot.getBody_site_main());
        // A submission starts CameraXActivity with the spot instead of returning a result.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraXActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(spot.getSsid(), camera.getIntExtra(activity.getString(R.string.mole_id), 0));
        assertEquals(spot.getUuid(), camera.getStringExtra(activity.getString(R.string.mole_uuid)));
        // The spot type extra is 0 for this new spot.
        assertEquals(0, camera.getIntExtra(activity.getString(R.string.intent_spot_type), -1));
        // Each of the three calls added its own spot for the same patient, so three spots are
        // stored.
        assertEquals(3, WoundDatabaseHandler.getInstance(activity).getMoleList(patient).size());
    }
}
