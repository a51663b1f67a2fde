package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.wellelor.server.ProfileApi;
import com.wellelor.server.RecordsApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;
import com.wellelor.server.SubmissionApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the submission apps' tests (DermtechSubmissionTest, SkinSubmissionTest): the
 * stand-in server with a patient whose profile is complete, a doctor with a submission policy and
 * a spot photographed today; signing in; the way from the records tab to the submission screen.
 */
class SubmissionSteps {
    static final String EMAIL = "pat@example.com";
    static final String PASSWORD = "Secret123";

    StandInServer server;
    int patient, doctor, policy, spot;

    /** Starts the server with the patient and the doctor (Dana Reyes, dermatology, Austin TX). */
    void start() throws Exception {
        freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
        Store.accounts.get(patient).profile.put("first_name", "Pat").put("last_name", "Lee").put("dob", "1980-04-02")
                .put("gender", 0).put("address", "1 Main St").put("city", "Austin").put("province", "TX")
                .put("postal_code", "73301").put("country", "United States").put("mobile_phone", "512-555-0101")
                // e-prescription details, kept by the server as the app's JSON texts
                .put("allergies", "[{\"name_eprescription\":\"Penicillin\"}]").put("medications", "[{\"name_eprescription\":\"Ibuprofen\"}]")
                .put("pharmacy", new JSONObject().put("store_name", "Main Pharmacy").put("address1", "2 Main St").put("city_name", "Austin")
                        .put("state_name", "TX").put("zip_code", "73301").toString());
        doctor = StandInServer.addAccount("doc@example.com", "Doctor123", 2);
        Store.accounts.get(doctor).profile.put("first_name", "Dana").put("last_name", "Reyes").put("specialty", "Dermatology")
                .put("city", "Austin").put("province", "TX");
    }

    void stop() {
        server.stop();
        StandInServer.reset();
        SubmissionApi.reset();
        ProfileApi.reset();
    }

    /** The doctor's policy: one spot for 50 USD, coupons SPRING20 (20 %) and FREE100, card or insurance. */
    static JSONObject policy() throws JSONException {
        return new JSONObject()
                .put("bundle_prices", new JSONArray().put(new JSONObject().put("number_of_moles", 1).put("currency", "usd").put("price", 50)))
                .put("coupons", new JSONArray().put(new JSONObject().put("code", "SPRING20").put("discount_percent", 20))
                        .put(new JSONObject().put("code", "FREE100").put("discount_percent", 100)))
                .put("credit_card", true).put("insurance", true);
    }

    /** A spot on the back with one checkup and its clinical photo, both of today. */
    void spot() throws Exception {
        String now = Store.now();
        spot = RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", "m-1").put("tag", "Mole").put("body_site", "Back")
                .put("body_site_main", "Back").put("x", 420).put("y", 300).put("facing", 0).put("mole_type", 0)
                .put("creation_date", now).put("last_modified", now));
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-1").put("mole_id", spot)
                .put("date", now).put("last_modified", now));
        RecordsApi.add(RecordsApi.IMAGE, patient, new JSONObject().put("uuid", "i-1").put("checkup_id", checkup)
                .put("image_type", GalleryImage.Type.CLINICAL.ordinal()).put("image", Store.saveFile("spot.png", "image/png", png()))
                .put("date", now));
    }

    /** Signs in through the login form: the submission apps open the dashboard. */
    PatientDashboardActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent intent = next(login);
        assertEquals(PatientDashboardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PatientDashboardActivity.class, intent).setup().get();
    }

    /**
     * From the dashboard's records tab to the submission screen of the spot: the spot, "Continue",
     * the spot's photos, "Continue". The device has no Google Play services, so the app reports
     * that it could not find the location; the patient confirms and the doctors are asked for.
     */
    SubmissionActivity openSubmission(PatientDashboardActivity dashboard) {
        tab(dashboard, R.id.navigation_records);
        View row = row(dashboard.findViewById(R.id.listView), "Spot 1: Back");
        row.performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        return submission(Robolectric.buildActivity(DermTechSubmissionActivity.class, next(dashboard)).setup().get());
    }

    /** A new spot placed on the body map from the home tab and photographed, then on to its submission screen. */
    SubmissionActivity openSubmissionOfNewSpot(PatientDashboardActivity dashboard) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        return submission(CameraTest.start(DermtechCameraTest.photograph(DermtechCameraTest.openCamera(dashboard))));
    }

    /** From the spot's photos, "Continue" to the submission screen, past the location the device cannot find. */
    private static SubmissionActivity submission(DermTechSubmissionActivity photos) {
        photos.findViewById(R.id.continue_with_submission).performClick();
        Intent intent = next(photos);
        // the patient allows the app to use the device's location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SubmissionActivity submission = Robolectric.buildActivity(SubmissionActivity.class, intent).setup().get();
        Dialog located = dialog();
        assertEquals("Your location could not be found. | OK", text(located));
        press(located, DialogInterface.BUTTON_POSITIVE);
        return submission;
    }

    /** Waits for the submission screen's doctors. */
    static ListView doctors(SubmissionActivity submission) {
        ListView list = submission.findViewById(R.id.doctorsList);
        assertTrue(AppRunner.settle(() -> list.getChildCount() > 0 && list.isShown()));
        return list;
    }

    static void tab(PatientDashboardActivity dashboard, int item) {
        ((BottomNavigationView) dashboard.findViewById(R.id.navigation_menu)).setSelectedItemId(item);
        AppRunner.settle(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null
                && dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).isResumed());
    }

    /** The visible row of the list that shows the text, once it is there. */
    static View row(ListView list, String text) {
        View[] found = new View[1];
        AppRunner.settle(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppRunner.visibleTexts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        assertNotNull("no row " + text + " in " + AppRunner.visibleTexts(list), found[0]);
        return found[0];
    }

    /** The first child below the view that shows the text. */
    static View find(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Intent next(Activity activity) {
        Intent[] intent = new Intent[1];
        AppRunner.settle(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no screen started by " + activity, intent[0]);
        return intent[0];
    }

    /** The dialog shown last, once it is showing. */
    static Dialog dialog() {
        AppRunner.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        return dialog;
    }

    static String text(Dialog dialog) {
        return String.join(" | ", AppRunner.visibleTexts(dialog.getWindow().getDecorView()));
    }

    static void press(Dialog dialog, int which) {
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        AppRunner.settle(() -> true);
    }

    static List<String> texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The app's static state outlives a test in the JVM; a new process would start without it. */
    static void freshProcess() throws Exception {
        CameraTest.freshProcess();
    }
}
