/*
 * Checks patient registration in the dermtech variant: the form reached from the login screen, the
 * location permission and lookup that set the patient's state, the guest's choice of sign-up
 * methods, and a profile completed at order time. start gives each test a fresh process, a
 * StandInServer on a free port and a marketing account made from the app's string resources. stop
 * quiets the marketing SDK, stops and resets both servers, and forgets the SDK again. fillForm is
 * the shared path to a submitted form. After it, the location step runs, the account appears on
 * the server and a user upload carries the state.
 */
package com.wellelor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wellelor.server.MarketingApi;
import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.util.List;

import static com.wellelor.SubmissionSteps.dialog;
import static com.wellelor.SubmissionSteps.press;
import static com.wellelor.SubmissionSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering in the DermTech app: the login screen's register link, the patient form, the
 * location step (LocationActivity) that finds the patient's state, and the account on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DermtechRegistrationTest {
    private StandInServer server;

    /**
     * DermtechMarketingTest.forgetSdk runs once before any test of this class, as stop also does
     * after each test.
     */
    @org.junit.BeforeClass
    public static void newProcess() throws Exception {
        DermtechMarketingTest.forgetSdk();
    }

    @Before
    public void start() throws Exception {
        // The assumption skips other variants before a server is started, which leaves server null
        // for stop.
        assumeTrue("dermtech".equals(AppRunner.variant()));
        SubmissionSteps.freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0);
        // Set on the application context before any screen starts, so every screen the tests open
        // uses this server.
        WelleLorApplication.changeBaseURL(app, "http://127.0.0.1:" + server.port());
        // Registers the account id and secret that the app reads from its own resources, so
        // MarketingApi accepts the app's uploads.
        MarketingApi.addAccount(app.getString(R.string.marketo_account_id), app.getString(R.string.marketo_secret_key));
    }

    @After
    public void stop() throws Exception {
        // server is null when the assumption skipped start, or when the last test already called
        // stop itself; either way there is nothing to undo.
        if (server == null) return;
        DermtechMarketingTest.quiet();
        server.stop();
        StandInServer.reset();
        MarketingApi.reset();
        DermtechMarketingTest.forgetSdk();
        // Clearing the field makes JUnit's own stop call, after a test that already stopped,
        // return at once.
        server = null;
    }

    /** From the login screen's register link, the patient form filled in and submitted. */
    static PatientInformationActivity fillForm() {
        LoginActivity login = AppRunner.startLogin();
        login.findViewById(R.id.register_link).performClick();
        // The register link's intent is read from the login screen and used to build the form.
        Intent next = SubmissionSteps.next(login);
        PatientInformationActivity form = Robolectric.buildActivity(PatientInformationActivity.class, next).setup().get();
        ((EditText) form.findViewById(R.id.firstNameField)).setText("Ann");
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Lee");
        ((EditText) form.findViewById(R.id.emailField)).setText("ann@example.com");
        form.findViewById(R.id.fButton).performClick();
        ((EditText) form.findViewById(R.id.newPassword)).setText("Secret123");
        ((EditText) form.findViewById(R.id.confirmPassword)).setText("Secret123");
        // The country text opens a picker that RegistrationTest.pickCountry answers with United
        // States.
        form.findViewById(R.id.countryText).performClick();
        RegistrationTest.pickCountry(form, "United States");
        // Drops the intents the country step started, so the next SubmissionSteps.next after
        // submitting sees only what submitting starts.
        shadowOf(form).clearNextStartedActivities();
        ((EditText) form.findViewById(R.id.mobilePhoneField)).setText("512-555-0101");
        // The terms box is searched for inside the layout rather than taken by id.
        CheckBox terms = RegistrationTest.findCheckBox(form.findViewById(R.id.layout));
        terms.setChecked(true);
        // Submitting goes through the options menu item, not a button in the layout.
        shadowOf(form).clickMenuItem(R.id.submitButton);
        return form;
    }

    @Test
    public void aPatientRegistersWithTheFormAndTheLocationStepFindsTheirState() throws Exception {
        PatientInformationActivity form = fillForm();
        // Submitting first brings up the location permission dialog; text gives its title, message
        // and button labels joined by bars.
        Dialog permission = dialog();
        assertEquals("Location permission | Your location is used to find doctors available in your region. | Cancel | OK", text(permission));
        // The permission is granted before OK is pressed, so the location step finds it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        press(permission, DialogInterface.BUTTON_POSITIVE);

        // the device is in Austin, Texas
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a fix at Austin's coordinates, which the location step must
        // turn into Texas.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location austin = new Location(LocationManager.GPS_PROVIDER);
        austin.setLatitude(30.27);
        austin.setLongitude(-97.74);
        austin.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(austin);
        // DoctorSession.forResult builds the LocationActivity that the form started for a result.
        LocationActivity location = DoctorSession.forResult(form, LocationActivity.class);
        // settle waits until the activity finishes after resolving the location.
        assertTrue(AppRunner.settle(location::isFinishing));
        // Handing the activity's result back to the form lets registration go on to the login
        // screen.
        DoctorSession.returnResult(form, location);

        Intent back = SubmissionSteps.next(form);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Store.find looks the new account up by email on the server's side.
        Store.Account account = Store.find("ann@example.com");
        assertNotNull(account);
        assertEquals("Ann", account.profile.getString("first_name"));
        // The marketing upload is waited for before its fields are read.
        assertTrue(AppRunner.settle(() -> DermtechMarketingTest.has("user", null)));
        assertEquals("Texas", DermtechMarketingTest.uploaded("user", null).getJSONObject("user").getString("geolocationState"));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aGuestWhoMustRegisterBeforeSubmittingIsOfferedTheFormOrGoogleAndFacebook() throws Exception {
        // as the submission screen asks a guest to register before the order (insurance, a woman)
        Context app = RuntimeEnvironment.getApplication();
        // The gender extra goes under the key read from the app's string resource, not a literal.
        Intent guest = new Intent(app, LoginActivity.class).putExtra("guest_register_extra", true)
                .putExtra(app.getString(R.string.gender), 0).putExtra("insurance_required_extra", true)
                .putExtra("payment_card_required_extra", false);
        // Cleared so only crashes from this login screen count.
        AppRunner.crashes.clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, guest).setup().get();
        // Waits until the register fragment is attached, has a view and shows its last button, so
        // the full text list can be compared.
        AppRunner.settle(() -> login.getFragment() instanceof DermtechRegisterFragment && login.getFragment().getView() != null
                && SubmissionSteps.texts(login).contains("Sign up with Google"));
        // Exact equality checks the on-screen order and also rules out any extra visible text.
        assertEquals(List.of("Create your account", "Create an account so your doctor can send you the results of your case.",
                "Sign up with email", "or", "Sign up with Facebook", "Sign up with Google"), AppRunner.visibleTexts(login.getFragment().getView()));

        login.findViewById(R.id.new_dtech_account).performClick();
        Intent form = SubmissionSteps.next(login);
        assertEquals(PatientInformationActivity.class.getName(), form.getComponent().getClassName());
        // The form intent marks the patient as new and passes on the guest, insurance and gender
        // extras.
        assertTrue(form.getBooleanExtra(app.getString(R.string.intent_new_patient), false));
        assertTrue(form.getBooleanExtra("guest_register_extra", false));
        assertTrue(form.getBooleanExtra("insurance_required_extra", false));
        assertEquals(0, form.getIntExtra(app.getString(R.string.gender), -1));
        // Comparing the whole flag set makes FLAG_ACTIVITY_FORWARD_RESULT the only flag; it sends
        // the form's result to whoever started the login screen.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, form.getFlags());
        // The login screen finishes itself, leaving the form in its place.
        assertTrue(login.isFinishing());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void registrationGoesOnWithoutAStateWhenLocationIsRefusedOrTheDeviceIsFarFromAnyKnownPlace() throws Exception {
        PatientInformationActivity form = fillForm();
        // Cancelling the permission dialog must give a toast and a LocationActivity that finishes
        // at once with RESULT_CANCELED.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Your location could not be found.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        LocationActivity location = DoctorSession.forResult(form, LocationActivity.class);
        assertTrue(location.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(location).getResultCode());
        // Registration still reaches the login screen and saves the account, and the upload
        // carries an empty state.
        DoctorSession.returnResult(form, location);
        assertEquals(LoginActivity.class.getName(), SubmissionSteps.next(form).getComponent().getClassName());
        assertNotNull(Store.find("ann@example.com"));
        assertTrue(AppRunner.settle(() -> DermtechMarketingTest.has("user", null)));
        assertEquals("", DermtechMarketingTest.uploaded("user", null).getJSONObject("user").getString("geolocationState"));

        // allowed, but in the middle of the ocean: no state either
        Intent started = new Intent(form, LocationActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location ocean = new Location(LocationManager.GPS_PROVIDER);
        ocean.setLatitude(35);
        ocean.setLongitude(-40);
        ocean.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(ocean);
        LocationActivity far = Robolectric.buildActivity(LocationActivity.class, started).setup().get();
        // Even with permission and a fresh fix, no state is found, so the activity finishes with
        // RESULT_CANCELED.
        assertTrue(AppRunner.settle(far::isFinishing));
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(far).getResultCode());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aProfileMissingItsAddressAtTheOrderIsCompletedAndTheInsuranceCardIsAskedForThenSkipped() throws Exception {
        // the submission steps' own server, patient and doctor
        stop();
        // This class's server has been stopped just above, so SubmissionSteps can start its own.
        SubmissionSteps steps = new SubmissionSteps();
        steps.start();
        try {
            // as the app saves it: the state by name
            Store.accounts.get(steps.patient).profile.put("province", "Texas").remove("address");
            steps.policy = com.wellelor.server.SubmissionApi.addPolicy(steps.doctor, SubmissionSteps.policy());
            steps.spot();
            SubmissionActivity submission = steps.openSubmission(steps.signIn());
            android.view.View doctor = SubmissionSteps.doctors(submission).getChildAt(0);
            // The cash/HSA option and a coupon are chosen before ordering.
            doctor.findViewById(R.id.cash_hsa).performClick();
            doctor.findViewById(R.id.addCouponTextView).performClick();
            ((EditText) doctor.findViewById(R.id.couponCodeEditText)).setText("FREE100");
            doctor.findViewById(R.id.applyButton).performClick();
            submission.findViewById(R.id.orderButton).performClick();

            // The order starts PatientInformationActivity for a result; only the missing address
            // is filled in before submitting.
            PatientInformationActivity form = DoctorSession.forResult(submission, PatientInformationActivity.class);
            ((EditText) form.findViewById(R.id.addressField)).setText("1 Main St");
            shadowOf(form).clickMenuItem(R.id.submitButton);
            Dialog insurance = dialog();
            assertEquals("Medical insurance | Add your medical insurance card now? | Skip for now | Add insurance", text(insurance));
            // The neutral button is Skip for now; the form must then finish with RESULT_OK.
            press(insurance, DialogInterface.BUTTON_NEUTRAL);
            assertTrue(AppRunner.settle(form::isFinishing));
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(form).getResultCode());
            // The submitted address must reach the patient's profile on the server.
            assertEquals("1 Main St", Store.accounts.get(steps.patient).profile.getString("address"));
            assertTrue(AppRunner.crashes.isEmpty());
        } finally {
            // The finally block stops the SubmissionSteps server even when an assertion fails.
            steps.stop();
        }
    }
}
