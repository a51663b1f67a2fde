/*
 * Checks, in the dermtech variant only, one checkup row on a spot's record screen. The row must
 * show the diagnosis name and status and two photo thumbnails, and its image and diagnosis areas
 * must open the image viewer and the report. SubmissionSteps owns the server, patient and doctor:
 * start must run before spot and signIn. The test adds a second image and a diagnosis to the
 * checkup that spot made, then walks from the dashboard's records tab to WoundActivity.
 */
package com.wellelor;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.wellelor.server.RecordsApi;
import com.wellelor.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.wellelor.SubmissionSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/** A diagnosed spot's record in the DermTech app (WoundActivity's checkup rows, RecordsDetailView). */
@RunWith(RobolectricTestRunner.class)
public class DermtechRecordsTest {

    private final SubmissionSteps steps = new SubmissionSteps();

    @Before
    public void start() throws Exception {
        assumeTrue("dermtech".equals(AppRunner.variant()));
        steps.start();
    }

    @After
    public void stop() {
        // A skipped variant never started the steps, so server stays null and stop is not called.
        if (steps.server != null) steps.stop();
    }

    @Test
    public void aCheckupRowShowsItsImagesAndLatestDiagnosisWhichOpenTheImageAndTheReport() throws Exception {
        steps.spot();
        // Takes the ssid of the first checkup the server lists for the patient, the one steps.spot
        // created.
        int checkup = RecordsApi.list(RecordsApi.CHECKUP, steps.patient).get(0).getInt("ssid");
        // A second clinical image with the same checkup_id gives the row its second thumbnail; the
        // PNG bytes are stored by Store.saveFile and the record holds what it returns.
        RecordsApi.add(RecordsApi.IMAGE, steps.patient, new JSONObject().put("uuid", "i-2").put("checkup_id", checkup)
                .put("image_type", GalleryImage.Type.CLINICAL.ordinal()).put("image", Store.saveFile("spot2.png", "image/png", SubmissionSteps.png()))
                .put("date", Store.now()));
        RecordsApi.add(RecordsApi.DIAGNOSIS, steps.patient, new JSONObject().put("uuid", "d-1").put("checkup_id", checkup)
                .put("doctor_id", steps.doctor).put("doctor", "Dana Reyes").put("status_id", Diagnosis.normal)
                .put("primary_diagnosis_name", "Benign nevus").put("date", "2024-04-03T09:00:00Z"));
        PatientDashboardActivity dashboard = steps.signIn();
        SubmissionSteps.tab(dashboard, R.id.navigation_records);
        SubmissionSteps.row(dashboard.findViewById(R.id.listView), "Spot 1: Back").performClick();
        // Robolectric does not launch started activities, so the record screen is built from the
        // intent the row click recorded.
        WoundActivity spot = Robolectric.buildActivity(WoundActivity.class, next(dashboard)).setup().get();

        // The row is found by its text, which names the diagnosing doctor taken from the diagnosis
        // record.
        View row = SubmissionSteps.row(spot.findViewById(R.id.listView), "Submitted to Dana Reyes");
        List<String> texts = AppRunner.visibleTexts(row);
        assertTrue(texts.toString(), texts.containsAll(List.of("Benign nevus", "Normal")));
        // the spot's two photos
        for (int id : new int[]{R.id.list_image1, R.id.list_image2}) {
            // A positive bitmap width shows each thumbnail was decoded and set; a drawable of
            // another type fails the cast.
            assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap().getWidth() > 0);
        }

        row.findViewById(R.id.list_images).performClick();
        assertEquals(ImageViewActivity.class.getName(), next(spot).getComponent().getClassName());
        // PageChangeClickListener.Current must hold an image of this checkup after the images
        // click.
        assertEquals(checkup, PageChangeClickListener.Current.getImage(spot).getCheckup_id());
        row.findViewById(R.id.list_diagnosis).performClick();
        assertEquals(PreviousDiagnosesActivity.class.getName(), next(spot).getComponent().getClassName());
        // The diagnosis click must select the diagnosis added above, d-1, for the report screen.
        assertEquals("d-1", PageChangeClickListener.Current.getDiagnosis(spot).getUuid());
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
