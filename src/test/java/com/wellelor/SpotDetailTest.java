/*
 * Exercises a patient's spot screens against a StandInServer. It covers the spots list, a spot's
 * checkups, full-screen photos, photo comparison, the ABCD self exam, diagnosis reports,
 * quick-snap photos, and deleting while online and offline. Each test seeds records on the server
 * with RecordsApi, mostly through seedSpot, signs in through the login form and follows the
 * screens the app starts; next() reads and consumes each started intent. Local results come from
 * the app's database handlers and server results from RecordsApi. Many tests end by checking that
 * the sync queue is empty and that AppRunner recorded no crash.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowToast;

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

    /**
     * Credentials of the account that startServer creates for each test.
     */
    private static final String EMAIL = "spot@example.org";
    private static final String PASSWORD = "Spots-2024";

    private StandInServer server;
    /**
     * Server id of that account, used as the owner of every seeded record.
     */
    private int patient;
    /**
     * Server ids of the seeded spot, its first checkup and, when seedSpot adds one, its photo.
     * Tests compare them with the device's and the server's records.
     */
    private int mole, checkup, image;
    /**
     * The value Store.saveFile returned for the seeded photo; set only when seedSpot adds a photo.
     */
    private String path;

    @Before
    public void startServer() throws Exception {
        // freshProcess runs before the server and account exist, so this test's app state starts
        // with nothing from the previous test.
        freshProcess();
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
    }

    /** A spot with one checkup; with a photo and a doctor's diagnosis when asked. */
    private void seedSpot(boolean photoAndDiagnosis) throws Exception {
        // The spot is added first because the checkup refers to it by its returned id in mole_id.
        // The photo and the diagnosis then refer to the checkup in checkup_id.
        mole = RecordsApi.add(RecordsApi.MOLE, patient, spotJson("b-1", "Mole", "Back", "2024-04-01T10:00:00Z"));
        checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-1").put("mole_id", mole)
                .put("date", "2024-04-02T09:00:00Z").put("last_modified", "2024-04-02T09:00:00Z"));
        // Without a photo the spot has one bare checkup, which is what the spot-deleting test
        // uses.
        if (!photoAndDiagnosis) return;
        path = Store.saveFile("spot.png", "image/png", png());
        image = RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", "i-1").put("checkup_id", checkup)
                .put("image_type", GalleryImage.Type.MICROIMAGE.ordinal()).put("image", path).put("date", "2024-04-02T09:00:00Z"));
        // The diagnosis name is the text tests look for in the checkup's row and on the previous
        // diagnoses screen.
        RecordsApi.add(RecordsApi.DIAGNOSIS, patient, new JSONObject().put("uuid", "d-1").put("checkup_id", checkup)
                .put("status_id", Diagnosis.normal).put("primary_diagnosis_name", "Benign nevus").put("doctor", "Dr. Lee")
                .put("notes", "Looks fine").put("access_token", "r-1").put("date", "2024-04-03T09:00:00Z").put("creation_date", "2024-04-03T09:00:00Z"));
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
        // Waits for the checkup's row, labelled with its date, before reading the rows.
        awaitList(spot, "Apr 2, 2024");
        List<String> texts = rows(spot);
        assertTrue(texts.toString(), texts.contains("Benign nevus"));
        assertEquals("Mole", ((TextView) spot.findViewById(R.id.wound_name)).getText().toString());

        // the diagnosis opens the spot's previous diagnoses
        row(spot, "Benign nevus").findViewById(R.id.list_diagnosis).performClick();
        // The diagnosis cell of the row starts the spot's previous diagnoses screen.
        Intent intent = next(spot);
        assertEquals(PreviousDiagnosesActivity.class.getName(), intent.getComponent().getClassName());
        PreviousDiagnosesActivity diagnoses = Robolectric.buildActivity(PreviousDiagnosesActivity.class, intent).setup().get();
        // The diagnoses screen loads its list asynchronously, so the test waits until the
        // diagnosis name is visible.
        assertTrue(AppRunner.settle(() -> AppRunner.visibleTexts(diagnoses.getWindow().getDecorView()).contains("Benign nevus")));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aCheckupsPhotoOpensFullScreenWithItsFullSizeDownloaded() throws Exception {
        seedSpot(true);
        WoundActivity spot = openSpot();
        awaitList(spot, "Apr 2, 2024");
        // Before the photo is opened, the device's copy of it has no full-size bytes.
        assertTrue(ImageDatabaseHandler.getInstance(spot).getImageList(PageChangeClickListener.Current.getWound(spot),
                GalleryImage.Type.MICROIMAGE.ordinal()).get(0).getFullsize() == null);
        // Tapping the checkup's row opens its photo full screen.
        row(spot, "Apr 2, 2024").performClick();
        Intent intent = next(spot);
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        // only the thumbnail was on the device: the full size comes from the server's file
        assertTrue(AppRunner.settle(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        Image shown = ImageDatabaseHandler.getInstance(view).getImage(PageChangeClickListener.Current.getImage(view));
        assertEquals("i-1", shown.getUuid());
        // Non-empty full-size bytes show they were downloaded and stored for the shown image.
        assertTrue(shown.getFullsize().length > 0);
        assertNotNull(((ImageView) view.findViewById(R.id.imageView)).getDrawable());
        assertEquals("Apr 2, 2024", ((TextView) view.findViewById(R.id.image_date)).getText().toString());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void deletingASpotFromItsScreenDeletesItWithItsCheckupsHereAndOnTheServer() throws Exception {
        seedSpot(false);
        WoundActivity spot = openSpot();
        // There is no row text to wait for, so the test waits only until syncing stops and the
        // list is laid out before reading the local checkup.
        awaitSettled(spot);
        // The local checkup is kept so it can be looked up again after the delete.
        Checkup local = CheckupDatabaseHandler.getInstance(spot).getCheckupList(PageChangeClickListener.Current.getWound(spot)).get(0);

        shadowOf(spot).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirming dialog's message is the spot's name.
        assertEquals("Mole", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the spots list comes back without it
        Intent again = next(spot);
        // Deleting finishes the spot screen and starts the spots list.
        assertEquals(WoundListActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(spot.isFinishing());
        WoundListActivity list = Robolectric.buildActivity(WoundListActivity.class, again).setup().get();
        // Waits for the list's placeholder text instead of the spot's row.
        awaitList(list, list.getString(R.string.placeholder_mole));
        // on the device both are flagged deleted, or already removed by the list's sync
        Wound gone = WoundDatabaseHandler.getInstance(list).getMole(mole);
        assertTrue(gone == null || gone.getIs_deleted());
        Checkup goneCheckup = CheckupDatabaseHandler.getInstance(list).getCheckup(local);
        assertTrue(goneCheckup == null || goneCheckup.getIs_deleted());
        // the server flagged the spot and its checkup; nothing waits in the queue
        assertTrue(RecordsApi.get(RecordsApi.MOLE, mole).getBoolean("is_deleted"));
        assertTrue(RecordsApi.get(RecordsApi.CHECKUP, checkup).getBoolean("is_deleted"));
        // An empty queue means the delete reached the server and nothing is left to retry.
        assertTrue(SyncDatabaseHandler.getInstance(list).getNotSyncedListFromDB().isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void twoPhotosOfTheSpotAreComparedSideBySide() throws Exception {
        seedSpot(true);
        // A second checkup on the same spot gets two live photos. A third photo is added and then
        // deleted on the server, and a photo on another spot's checkup is added. The grid must
        // therefore show three tiles: the seeded photo and the later two.
        int later = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-2").put("mole_id", mole)
                .put("date", "2024-06-10T09:00:00Z").put("last_modified", "2024-06-10T09:00:00Z"));
        photo("i-2", later, GalleryImage.Type.MICROIMAGE, "2024-06-10T09:00:00Z");
        photo("i-3", later, GalleryImage.Type.CLINICAL, "2024-06-11T09:00:00Z");
        RecordsApi.delete(RecordsApi.IMAGE, photo("i-4", later, GalleryImage.Type.MICROIMAGE, "2024-06-12T09:00:00Z"));
        int other = spot("o-1", "Other", "Arm", "2024-04-01T10:00:00Z");
        int otherCheckup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-3").put("mole_id", other)
                .put("date", "2024-06-13T09:00:00Z"));
        photo("i-5", otherCheckup, GalleryImage.Type.MICROIMAGE, "2024-06-13T09:00:00Z");
        WoundActivity spot = openSpot();
        // Waiting for the later checkup's row shows the second checkup has reached the device too.
        awaitList(spot, "Jun 10, 2024");

        assertNotNull(shadowOf(spot).getOptionsMenu().findItem(R.id.action_compare));
        shadowOf(spot).clickMenuItem(R.id.action_compare);
        Intent intent = next(spot);
        assertEquals(ImageCompareSelectionActivity.class.getName(), intent.getComponent().getClassName());
        ImageCompareSelectionActivity selection = Robolectric.buildActivity(ImageCompareSelectionActivity.class, intent).setup().get();
        View grid = selection.findViewById(R.id.image_compare_grid_view);
        View compare = selection.findViewById(R.id.compareButton);
        // every live photo of the spot's checkups, of any type; not the deleted one nor another spot's
        assertTrue(AppRunner.settle(() -> AppRunner.visibleTexts(grid).size() == 3));
        // Compared as a set, since the order of the tiles is not checked.
        assertEquals(java.util.Set.of("Apr 2, 2024", "Jun 10, 2024", "Jun 11, 2024"), new java.util.HashSet<>(AppRunner.visibleTexts(grid)));
        tile(grid, "Jun 10, 2024").performClick();
        // Compare stays disabled with one tile chosen and becomes enabled with the second.
        assertFalse(compare.isEnabled());
        tile(grid, "Apr 2, 2024").performClick();
        assertTrue(compare.isEnabled());
        compare.performClick();

        intent = next(selection);
        assertEquals(ImageCompareActivity.class.getName(), intent.getComponent().getClassName());
        ImageCompareActivity both = Robolectric.buildActivity(ImageCompareActivity.class, intent).setup().get();
        // only thumbnails were on the device: both full sizes come from the server, in tap order
        ImageView first = both.findViewById(R.id.image_compare_1), second = both.findViewById(R.id.image_compare_2);
        assertTrue(AppRunner.settle(() -> first.getDrawable() != null && second.getDrawable() != null));
        // The intent carries the two chosen photos' local ids under these keys, and each must now
        // have its full size stored.
        for (String key : new String[]{ImageCompareActivity.IMAGE_1_SSID_EXTRA_KEY, ImageCompareActivity.IMAGE_2_SSID_EXTRA_KEY})
            assertNotNull(ImageDatabaseHandler.getInstance(both).getImage(intent.getIntExtra(key, -1)).getFullsize());
        // The photo tapped first is shown in the first slot and the photo tapped second in the
        // second slot.
        assertEquals("Jun 10, 2024", ((TextView) both.findViewById(R.id.image_compare_date_1)).getText().toString());
        assertEquals("Apr 2, 2024", ((TextView) both.findViewById(R.id.image_compare_date_2)).getText().toString());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aPhotoIsDeletedFromItsFullScreenViewHereAndOnTheServer() throws Exception {
        seedSpot(true);
        // A second photo on the same checkup lets the test check that deleting one photo leaves
        // the other.
        int second = photo("i-2", checkup, GalleryImage.Type.MICROIMAGE, "2024-04-02T09:05:00Z");
        ImageViewActivity view = openPhoto();
        // The shown photo is read back from the current selection rather than assumed, and kept is
        // derived from it below.
        Image shown = PageChangeClickListener.Current.getImage(view);
        assertNotNull(shadowOf(view).getOptionsMenu().findItem(R.id.action_delete));
        shadowOf(view).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's title, read from androidx's alert title view, is the delete-photo string.
        assertEquals(view.getString(R.string.delete_photo), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.settle(view::isFinishing));

        // the shown photo is gone here and on the server; the checkup, its other photo and diagnosis stay
        int deleted = shown.getSsid(), kept = deleted == image ? second : image;
        assertTrue(ImageDatabaseHandler.getInstance(view).getImage(shown).getIs_deleted());
        assertTrue(RecordsApi.get(RecordsApi.IMAGE, deleted).getBoolean("is_deleted"));
        assertFalse(RecordsApi.get(RecordsApi.IMAGE, kept).getBoolean("is_deleted"));
        assertFalse(RecordsApi.get(RecordsApi.CHECKUP, checkup).getBoolean("is_deleted"));
        // The patient's first diagnosis on the server is the only one seeded.
        assertFalse(RecordsApi.list(RecordsApi.DIAGNOSIS, patient).get(0).getBoolean("is_deleted"));
        assertTrue(SyncDatabaseHandler.getInstance(view).getNotSyncedListFromDB().isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theABCDSelfExamStepsThroughAPhotoAndItsResultIsSavedAndShownInTheCheckups() throws Exception {
        seedSpot(true);
        ImageViewActivity view = openPhoto();
        assertNotNull(shadowOf(view).getOptionsMenu().findItem(R.id.action_self_exam));
        shadowOf(view).clickMenuItem(R.id.action_self_exam);
        Intent intent = next(view);
        assertEquals(ABCDActivity.class.getName(), intent.getComponent().getClassName());
        ABCDActivity abcd = Robolectric.buildActivity(ABCDActivity.class, intent).setup().get();
        ImageView photo = abcd.findViewById(R.id.imageView);
        // Answers per step are A yes, B no, C not sure and D no. The server stores them as 2, 0, 1
        // and 0, so yes is 2, not sure is 1 and no is 0.
        int[] answers = {R.id.yesButton, R.id.noButton, R.id.notSureButton, R.id.noButton};
        int[] questions = {R.string.questionA, R.string.questionB, R.string.questionC, R.string.questionD};
        int[] titles = {R.string.stepA, R.string.stepB, R.string.stepC, R.string.stepD};
        // For each of the four steps the test waits until that question is asked and the panel is
        // enabled, checks the step's title, then answers.
        for (int step = 0; step < 4; step++) {
            awaitStep(abcd, abcd.getString(questions[step]));
            assertEquals(abcd.getString(titles[step]),
                    ((TextView) abcd.findViewById(R.id.summary)).getText().toString());
            if (step == 0) {
                // the patient's device is not activated: no analysis is shown, and a tap does not bring it up
                Bitmap original = shown(photo);
                photo.performClick();
                // The same Bitmap instance after the tap shows that nothing replaced the picture.
                assertTrue(original == shown(photo));
                Image image = PageChangeClickListener.Current.getImage(abcd);
                Bitmap decoded = android.graphics.BitmapFactory.decodeByteArray(image.getFullsize(), 0, image.getFullsize().length);
                // The shown bitmap is half the width of the decoded full size; for the 640-pixel
                // png that is 320.
                assertEquals(decoded.getWidth() / 2, original.getWidth());
                // examples of normal moles and of the warning sign
                abcd.findViewById(R.id.switchButton).performClick();
                // After the switch, the abnormal examples group holds three views.
                assertEquals(3, ((android.view.ViewGroup) abcd.findViewById(R.id.examplesAbnormal)).getChildCount());
            }
            abcd.findViewById(answers[step]).performClick();
        }

        // the summary: a flag per step in its answer's colour; the exam is on the server
        assertTrue(AppRunner.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.result) != null));
        // The summary dialog only appears after the last answer is processed, so it is read once
        // the wait above finds it showing with its result view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence result = ((TextView) dialog.findViewById(R.id.result)).getText();
        // Each flag's colour is its answer's colour resource, resolved against the activity and
        // compared in span order.
        assertEquals(List.of(R.color.color_yes, R.color.color_no, R.color.color_notSure, R.color.color_no).stream()
                .map(color -> androidx.core.content.ContextCompat.getColor(abcd, color)).collect(java.util.stream.Collectors.toList()), colours(result));
        JSONObject exam = RecordsApi.list(RecordsApi.SELF_EXAM, patient).get(0);
        // The self exam is stored on the server against the seeded checkup.
        assertEquals(checkup, exam.getInt("checkup_id"));
        assertEquals(List.of(2, 0, 1, 0), List.of(exam.getInt("step1"), exam.getInt("step2"), exam.getInt("step3"), exam.getInt("step4")));
        // Accepting the summary starts the spot's screen again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // back on the spot, the checkup shows the same flags
        intent = next(abcd);
        assertEquals(WoundActivity.class.getName(), intent.getComponent().getClassName());
        WoundActivity spot = Robolectric.buildActivity(WoundActivity.class, intent).setup().get();
        awaitList(spot, "Apr 2, 2024");
        // The checkup row's subtitle carries the same span colours as the summary.
        assertEquals(colours(result), colours(((TextView) row(spot, "Apr 2, 2024").findViewById(R.id.list_subtitle)).getText()));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aDiagnosisReportIsShownFromThePreviousDiagnoses() throws Exception {
        seedSpot(true);
        WoundActivity spot = openSpot();
        awaitList(spot, "Apr 2, 2024");
        row(spot, "Benign nevus").findViewById(R.id.list_diagnosis).performClick();
        PreviousDiagnosesActivity diagnoses = Robolectric.buildActivity(PreviousDiagnosesActivity.class, next(spot)).setup().get();
        View report = diagnoses.findViewById(R.id.text_view_report);
        // The report link appears once the diagnoses have loaded.
        assertTrue(AppRunner.settle(report::isShown));
        report.performClick();

        // the server's PDF of the diagnosis, fetched with a single sign-on token, in the viewer
        com.github.barteksc.pdfviewer.PDFView pdf = diagnoses.findViewById(R.id.pdf_view);
        // One page means the PDF was fetched and opened in the viewer.
        assertTrue(AppRunner.settle(() -> pdf.getPageCount() == 1));
        assertTrue(diagnoses.findViewById(R.id.pdf_layout_view).isShown());
        assertEquals("Diagnosis report", pdf.getDocumentMeta().getTitle());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aQuickSnapPhotosTypeIsChangedHereAndOnTheServer() throws Exception {
        // A photo tied to no checkup, with patient_id -1, as DoctorSnapTest.images(-1) looks it up
        // below; its type is CLINICAL.
        int snap = RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", "g-1").put("patient_id", -1)
                .put("image_type", GalleryImage.Type.CLINICAL.ordinal()).put("image", Store.saveFile("g.png", "image/png", png()))
                .put("date", "2024-05-01T09:00:00Z"));
        WoundListActivity list = signIn();
        // The menu entry's text sits inside a clickable parent, so the parent is clicked.
        View entry = find(list.findViewById(R.id.menu_items), "Quick snap");
        ((View) entry.getParent()).performClick();
        QuickSnapActivity quick = Robolectric.buildActivity(QuickSnapActivity.class, next(list)).setup().get();
        android.widget.GridView grid = quick.findViewById(R.id.gridview);
        // One grid child: the single seeded photo.
        assertTrue(AppRunner.settle(() -> grid.getChildCount() == 1));
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        // the viewer's type shows the photo's; another choice changes it on the server and the device
        android.widget.Spinner type = quick.findViewById(R.id.imageTypeSelection);
        // The type spinner shows CLINICAL as Overview.
        assertTrue(AppRunner.settle(() -> "Overview".equals(String.valueOf(type.getSelectedItem()))));
        // Spinner positions follow the enum's ordinals here, so this picks MICROIMAGE.
        type.setSelection(GalleryImage.Type.MICROIMAGE.ordinal());
        // Waits until both the server and the device hold the new type.
        assertTrue(AppRunner.settle(() -> GalleryImage.Type.MICROIMAGE.ordinal() == DoctorSnapTest.images(-1).get(0).optInt("image_type")
                && GalleryDatabaseHandler.getInstance(quick).getImage(snap).getImage_type() == GalleryImage.Type.MICROIMAGE));
        assertEquals(snap, DoctorSnapTest.images(-1).get(0).getInt("ssid")); // the gallery photo, no other
        assertTrue(SyncDatabaseHandler.getInstance(quick).getNotSyncedListFromDB().isEmpty());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aDermoscopicQuickSnapMeetsTheDevicesActivationWhichIsRefused() throws Exception {
        WoundListActivity list = signIn();
        View entry = find(list.findViewById(R.id.menu_items), "Quick snap");
        ((View) entry.getParent()).performClick();
        QuickSnapActivity quick = Robolectric.buildActivity(QuickSnapActivity.class, next(list)).setup().get();
        // Choosing the dermoscopic type brings up the activation dialog before any camera opens.
        shadowOf(quick).clickMenuItem(R.id.image_type_dermoscopic);
        // the activation dialog instead of the camera; the serial number is refused
        assertTrue(AppRunner.settle(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A serial number is typed into the dialog's first text field. The refusal is shown as the
        // ACTIVATION_REFUSED toast.
        ProfileSteps.first(ProfileSteps.dialogView(dialog), EditText.class).setText("DL4-00123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.settle(() -> ProfileSteps.ACTIVATION_REFUSED.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // No camera screen was started.
        assertNull(shadowOf(quick).getNextStartedActivity());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- rules ---------------------------------- */

    @Test
    public void aCheckupDeletedOfflineTakesItsPhotosAndDiagnosisAlongHereAndOnTheServerOnceItAnswers() throws Exception {
        seedSpot(true);
        ImageViewActivity view = openPhoto();
        Checkup local = PageChangeClickListener.Current.getCheckup(view);
        // The port is kept so the server can be restarted on it, because the app's base URL still
        // names that port.
        int port = server.port();
        // With the server down, the delete can only be stored on the device and queued.
        server.stop();

        shadowOf(view).clickMenuItem(R.id.action_delete_checkup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The viewer finishes once the checkup is deleted on the device.
        assertTrue(AppRunner.settle(view::isFinishing));
        // on the device the checkup, its photo and its diagnosis are flagged; the request waits
        assertTrue(CheckupDatabaseHandler.getInstance(view).getCheckup(local).getIs_deleted());
        // The checkup's photos are no longer listed and its last diagnosis is gone on the device.
        assertTrue(ImageDatabaseHandler.getInstance(view).getImageListAll(local).isEmpty());
        assertNull(DiagnosisDatabaseHandler.getInstance(view).getLastDiagnosis(local.getSsid()));
        List<NotSyncedObject> queue = SyncDatabaseHandler.getInstance(view).getNotSyncedListFromDB();
        // The queue holds one entry, the checkup's delete. On the server that single delete also
        // flags the photo and the diagnosis.
        assertEquals(1, queue.size());
        // The server still has the checkup live.
        assertFalse(RecordsApi.get(RecordsApi.CHECKUP, checkup).getBoolean("is_deleted"));

        // once the server answers, the queued delete flags the checkup with its photo and diagnosis
        server = StandInServer.start(port);
        // With the server back on the same port, up to 120 minutes of the app's clock run so the
        // scheduler can send the queued delete.
        assertTrue(awaitSync(view, 120));
        assertTrue(RecordsApi.get(RecordsApi.CHECKUP, checkup).getBoolean("is_deleted"));
        assertTrue(RecordsApi.get(RecordsApi.IMAGE, image).getBoolean("is_deleted"));
        assertTrue(RecordsApi.list(RecordsApi.DIAGNOSIS, patient).get(0).getBoolean("is_deleted"));
        // The spot itself stays live, since only its checkup was deleted.
        assertFalse(RecordsApi.get(RecordsApi.MOLE, mole).getBoolean("is_deleted"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /** Waits until the self exam asks the question, ready for an answer. */
    static void awaitStep(ABCDActivity abcd, String question) {
        // Waiting for the enabled panel as well as the question text means the answer click that
        // follows lands on a panel ready for it.
        View panel = abcd.findViewById(R.id.checkPanel);
        TextView asked = abcd.findViewById(R.id.questionView);
        assertTrue(question, AppRunner.settle(() -> panel.isEnabled() && question.equals(asked.getText().toString())));
    }

    static Bitmap shown(ImageView view) {
        // The image view must hold a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The colours of a text's spans, in order. */
    private static List<Integer> colours(CharSequence text) {
        // The text must be Spanned, or the cast fails.
        android.text.Spanned spanned = (android.text.Spanned) text;
        android.text.style.ForegroundColorSpan[] spans = spanned.getSpans(0, text.length(), android.text.style.ForegroundColorSpan.class);
        // Sorting by span start puts the colours in reading order, A's flag before B's, whatever
        // order getSpans returned them in.
        java.util.Arrays.sort(spans, java.util.Comparator.comparingInt(spanned::getSpanStart));
        List<Integer> colours = new java.util.ArrayList<>();
        for (android.text.style.ForegroundColorSpan span : spans) colours.add(span.getForegroundColor());
        return colours;
    }

    /** A photo of a checkup on the server. @return its ssid */
    private int photo(String uuid, int checkupSsid, GalleryImage.Type type, String date) throws Exception {
        // Each photo gets its own file named after its uuid, holding the same generated png.
        return RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", uuid).put("checkup_id", checkupSsid)
                .put("image_type", type.ordinal()).put("image", Store.saveFile(uuid + ".png", "image/png", png())).put("date", date));
    }

    /** Signs in, opens the seeded spot and its checkup's photo full screen, with its full size downloaded. */
    private ImageViewActivity openPhoto() {
        WoundActivity spot = openSpot();
        awaitList(spot, "Apr 2, 2024");
        row(spot, "Apr 2, 2024").performClick();
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, next(spot)).setup().get();
        // Waits until the progress bar is gone, so the full size is stored before the caller reads
        // it.
        assertTrue(AppRunner.settle(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        return view;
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
        // The base URL is changed on the started login screen before the sign-in click, so the
        // sign-in goes to this test's server.
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent intent = next(login);
        // Whether or not the guide is shown, the path must end on the spots list, as checked
        // below.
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
        // A one-element array holds the intent because the lambda can only capture an effectively
        // final local. The assignment inside the condition keeps the intent that made settle stop.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes what it returns, so each call yields the next started
        // screen. If settle times out, assertNotNull reports the null with the activity's name.
        AppRunner.settle(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen started by " + activity, intent[0]);
        return intent[0];
    }

    /**
     * Lets the sync scheduler run for the given minutes of the app's clock.
     * @return whether the queue of unsent changes is empty then
     */
    private static boolean awaitSync(Activity activity, int minutes) throws InterruptedException {
        // Each round moves the main looper's clock by a minute, running work scheduled in it, then
        // sleeps 100 ms of real time. For 120 minutes that is at most 120 rounds and about 12
        // seconds of sleep.
        for (int minute = 0; minute < minutes; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Thread.sleep(100);
            // Returns as soon as the queue is empty; false comes back only after every minute has
            // passed with entries left.
            if (SyncDatabaseHandler.getInstance(activity).getNotSyncedListFromDB().isEmpty()) return true;
        }
        return false;
    }

    /** A spot on the server, as the body map sends it. @return its ssid */
    private int spot(String uuid, String tag, String site, String modified) throws Exception {
        return RecordsApi.add(RecordsApi.MOLE, patient, spotJson(uuid, tag, site, modified));
    }

    private static JSONObject spotJson(String uuid, String tag, String site, String modified) throws Exception {
        // Every spot sits at the same point, 420 by 300, facing 0, as a mole; creation and
        // last-modified are both set to the given value.
        return new JSONObject().put("uuid", uuid).put("tag", tag).put("body_site", site).put("body_site_main", site)
                .put("x", 420).put("y", 300).put("facing", 0).put("mole_type", Mole.TYPE_MOLE)
                .put("creation_date", modified).put("last_modified", modified);
    }

    static byte[] png() throws Exception {
        // The image is 640 by 480 pixels; the ABCD test expects the shown picture to be half the
        // decoded width.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        // skin with a dark mole, lopsided by a second lobe
        for (int x = 0; x < 640; x++) for (int y = 0; y < 480; y++) {
            // A pixel is mole if it lies inside the ellipse centred at 300,240 with half-axes 90
            // and 60, or within 45 of 370,280. For example, 300,240 gives 0 on the ellipse test
            // and is mole. 0,0 gives about 27.1 on the ellipse test and lies about 464 from the
            // lobe's centre, so it is skin.
            boolean mole = Math.pow((x - 300) / 90.0, 2) + Math.pow((y - 240) / 60.0, 2) < 1 || Math.hypot(x - 370, y - 280) < 45;
            // Mole pixels vary with x mod 7 in seven shades. Skin darkens one step every 40 rows,
            // so row 479 is 11 steps darker than row 0.
            image.setRGB(x, y, mole ? 0x5a3418 + (x % 7) * 0x030201 : 0xe9c4aa - (y / 40) * 0x010101);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The texts of the list's rows on screen. */
    private static List<String> rows(Activity activity) {
        // Texts under the screen's listView, as AppRunner.visibleTexts reads them.
        return AppRunner.visibleTexts(activity.findViewById(R.id.listView));
    }

    /** Signs in and opens the seeded spot from the spots list. */
    private WoundActivity openSpot() {
        WoundListActivity list = signIn();
        // The spots list labels the seeded spot Spot 1 - Mole; the row is passed as a supplier to
        // tapUntilStarted.
        awaitList(list, "Spot 1 - Mole");
        AppRunner.tapUntilStarted(list, () -> row(list, "Spot 1 - Mole"));
        Intent intent = next(list);
        assertEquals(WoundActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WoundActivity.class, intent).setup().get();
    }

    /** Waits until the screen's sync is over. */
    private static void awaitSettled(Activity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // Done means no refresh in progress and no pending layout of the list. settle's result is
        // not asserted, so a timeout does not fail here.
        AppRunner.settle(() -> !refresh.isRefreshing() && !activity.findViewById(R.id.listView).isLayoutRequested());
    }

    /** Waits until no sync is running and the laid-out list shows the text. */
    private static void awaitList(Activity activity, String text) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        View list = activity.findViewById(R.id.listView);
        // On failure the message names the expected text and the rows on screen.
        assertTrue(text + " not in " + rows(activity),
                AppRunner.settle(() -> !refresh.isRefreshing() && !list.isLayoutRequested() && rows(activity).contains(text)));
    }

    private static View row(Activity activity, String name) {
        // The row is the nearest ancestor of the matching text with id list_item, so clicks and
        // child lookups act on the whole row. If no text matches, find returns null and the loop
        // throws a NullPointerException.
        View view = find(activity.findViewById(R.id.listView), name);
        while (view.getId() != R.id.list_item) view = (View) view.getParent();
        return view;
    }

    /** The clickable view that shows the text. */
    private static View tile(View root, String text) {
        // Climbs from the matched text to its nearest ancestor with a click listener, which in the
        // compare grid is the tile.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /**
     * Depth-first search in child order. It returns the first TextView, or subclass such as
     * Button, whose text equals the given one exactly, or null if there is none.
     */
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
}
