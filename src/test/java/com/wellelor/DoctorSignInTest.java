/*
 * Drives the doctor app's sign-in through LoginActivity against a StandInServer that each test
 * starts on a free port. A doctor with one clinic goes straight to the patient list. A doctor in
 * two clinics chooses one in ClinicSelectionFragment; the choice is stored on the server, reused
 * on the next start and can be changed from a menu. A newly registered doctor signs in and reaches
 * the guide screen. startServer renews the process-wide app state before it points the base URL at
 * the server, and stopServer resets the server's store, so the tests share no state. ranBefore,
 * picker and pick are static so that other tests can reuse them.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;

import android.widget.CheckBox;
import android.widget.EditText;
import org.robolectric.shadows.ShadowToast;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.robolectric.Robolectric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

/** Sign-in jobs of the doctor app; run in the doctor variant (the pom's doctor execution). */
@RunWith(RobolectricTestRunner.class)
public class DoctorSignInTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Outside the doctor variant the whole test is skipped; server then stays null, which
        // stopServer checks.
        assumeTrue("doctor".equals(AppRunner.variant()));
        // The process state is renewed before the server starts, so singletons and cookies left by
        // an earlier test cannot reach this one.
        SignInTest.freshProcess();
        // Port 0 lets the server take any free port, which port() then reads back for the base
        // URL.
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        // server is null when the assumption skipped the test before a server was started.
        if (server != null) {
            server.stop();
            StandInServer.reset();
        }
    }

    /** Marks the app as run before at this version, so sign-in goes past the first-run guide. */
    static void ranBefore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The installed versionCode is used rather than a fixed number, so the stored value always
        // matches the running app's version.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // commit writes synchronously, so the value is already there when a login screen starts
        // right after this call.
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.key_version), version).commit();
    }

    @Test
    public void doctorWithOneClinicSignsInToThePatientList() throws Exception {
        // With a single clinic no picker appears; the asserts below expect that clinic to have id
        // 1 and to be recorded as selected on the server too.
        StandInServer.addAccount("doc@example.com", "Secret123", 2);
        ranBefore();
        LoginActivity activity = AppRunner.startLogin();
        Intent next = SignInTest.signIn(activity, "doc@example.com", "Secret123");
        assertEquals(PatientListActivity.class.getName(), next.getComponent().getClassName());
        // The user id is read from the app's current selection after sign-in, not taken from the
        // store.
        int ssid = PageChangeClickListener.Current.getUserId(activity);
        assertEquals(1, ClinicSelectionFragment.getCurrentClinicId(activity, ssid));
        assertEquals(1, com.wellelor.server.Store.accounts.get(ssid).selectedClinic);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /** The clinic picker shown by the activity, once its list is there. */
    static ClinicSelectionFragment picker(BaseActivity activity) {
        // Waits until the fragment is attached and has a view. The result of settle is ignored, so
        // a picker that never appears comes back as null and the caller fails on it.
        AppRunner.settle(() -> {
            ClinicSelectionFragment fragment = (ClinicSelectionFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(BaseActivity.CLINIC_SELECTION_FRAGMENT_TAG);
            return fragment != null && fragment.getView() != null;
        });
        return (ClinicSelectionFragment) activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.CLINIC_SELECTION_FRAGMENT_TAG);
    }

    /**
     * Sets the checkbox first so that its state is already in place when the row click is handled.
     * The row is found by clinic id, not by position; its view is built fresh from the adapter and
     * the index is passed as both position and id. An AssertionError follows if no row has the id.
     */
    static void pick(ClinicSelectionFragment picker, int clinicId, boolean always) {
        ((CheckBox) picker.getView().findViewById(R.id.checkbox)).setChecked(always);
        ListView list = picker.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Clinic) list.getAdapter().getItem(i)).getClinicId() == clinicId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("clinic " + clinicId + " not listed");
    }

    @Test
    public void doctorInSeveralClinicsPicksOneWhichIsRememberedAndCanBeSwitchedLater() throws Exception {
        StandInServer.addAccount("doc@example.com", "Secret123", 2);
        StandInServer.addAccount("other@example.com", "Secret123", 2);
        Store.Account doctor = Store.find("doc@example.com");
        // Giving the doctor a second clinic id makes sign-in show the picker instead of going
        // straight to the patient list.
        doctor.clinics.add(2);
        ranBefore();

        LoginActivity activity = AppRunner.startLogin();
        // fillAndClick does not wait for a next screen, because the picker comes up on the login
        // screen before anything is started.
        SignInTest.fillAndClick(activity, "doc@example.com", "Secret123");
        ClinicSelectionFragment picker = picker(activity);
        ListView rows = picker.getView().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // the dialog shows its rows: both laid out with a height, and room for the clinic's name
        assertTrue(AppRunner.settle(() -> rows.getChildCount() == 2 && rows.getChildAt(1).getHeight() > 0));
        TextView name = rows.getChildAt(0).findViewById(R.id.list_name);
        assertTrue(name.getWidth() > name.getTotalPaddingLeft() + name.getTotalPaddingRight());
        pick(picker, 2, true);
        // The result of settle is not checked here; the assertion that follows fails if nothing
        // was started.
        AppRunner.settle(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PatientListActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Both the choice and the always flag reach the server's account record.
        assertEquals(2, doctor.selectedClinic);
        assertTrue(doctor.alwaysUseSelectedClinic);

        // remembered: reopening the app (the session signs in by itself) skips the picker
        SignInTest.freshProcess();
        LoginActivity again = AppRunner.startLogin();
        AppRunner.settle(() -> org.robolectric.Shadows.shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(PatientListActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // No picker fragment on the new login screen means the remembered clinic was used without
        // asking.
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag(BaseActivity.CLINIC_SELECTION_FRAGMENT_TAG));
        int ssid = PageChangeClickListener.Current.getUserId(again);
        assertEquals(2, ClinicSelectionFragment.getCurrentClinicId(again, ssid));

        // switched later from the menu's clinic header
        Intent guideIntent = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.intent_root_activity), true);
        // GuideActivity is built directly with the root-activity extra, only to get a screen whose
        // menu has the clinic header.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.menu_clinic).performClick();
        pick(picker(guide), 1, false);
        // until the pick has gone through (its loader is gone), so that none of it is left to run in the next test
        AppRunner.settle(() -> guide.findViewById(R.id.clinic_selection_loader) == null && ClinicSelectionFragment.getCurrentClinicId(guide, ssid) == 1);
        assertEquals(1, ClinicSelectionFragment.getCurrentClinicId(guide, ssid));
        assertEquals(1, doctor.selectedClinic);
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aDoctorRegistersAndCanSignInWithTheDoctorApp() {
        // The new-doctor extra opens the form for a registration, not for editing an existing
        // profile.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorInformationActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.intent_new_doctor), true);
        DoctorInformationActivity form = Robolectric.buildActivity(DoctorInformationActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.firstNameField)).setText("Dan");
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Ray");
        ((EditText) form.findViewById(R.id.emailField)).setText("dan@example.com");
        form.findViewById(R.id.mButton).performClick();
        ((EditText) form.findViewById(R.id.clinicField)).setText("Ray Dermatology");
        ((EditText) form.findViewById(R.id.workPhoneField)).setText("4165550123");
        ((EditText) form.findViewById(R.id.newPassword)).setText("Secret123");
        ((EditText) form.findViewById(R.id.confirmPassword)).setText("Secret123");
        // The country is chosen from the list that the country field opens, not typed in.
        form.findViewById(R.id.countryText).performClick();
        RegistrationTest.pickCountry(form, "Canada");
        // the form shows the terms checkbox twice (setupRegistrationPassword and this screen both add
        // one); the one added last is the one checked on submit
        RegistrationTest.lastCheckBox(form.findViewById(R.id.layout)).setChecked(true);
        // Clears any start requests made during setup, so the next intent read is the one that
        // submit makes.
        org.robolectric.Shadows.shadowOf(form).clearNextStartedActivities();
        org.robolectric.Shadows.shadowOf(form).clickMenuItem(R.id.submitButton);

        AppRunner.settle(() -> org.robolectric.Shadows.shadowOf(form).peekNextStartedActivity() != null);
        Intent back = org.robolectric.Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The intent back to login carries the new-doctor flag; the login screen is then expected
        // to show the activation message.
        assertTrue(back.getBooleanExtra(RuntimeEnvironment.getApplication().getString(R.string.intent_new_doctor), false));
        Store.Account doctor = Store.find("dan@example.com");
        assertEquals(Store.DOCTOR, doctor.role);
        assertEquals("Ray Dermatology", Store.clinics.get(doctor.clinics.get(0)).name);
        assertEquals("Dan", doctor.profile.optString("first_name"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // Waits for the login fragment's view before it reads the toast and fills in the form.
        AppRunner.settle(() -> login.getFragment() != null && login.getFragment().getView() != null);
        assertEquals(login.getString(R.string.message_activation), ShadowToast.getTextOfLatestToast());
        Intent home = SignInTest.signIn(login, "dan@example.com", "Secret123");
        // ranBefore was not called in this test, so this first sign-in lands on GuideActivity
        // instead of the patient list.
        assertEquals(GuideActivity.class.getName(), home.getComponent().getClassName());
        // The clinic named at registration is the current clinic once the new doctor has signed
        // in.
        assertEquals("Ray Dermatology", ClinicSelectionFragment.getCurrentClinic(login, doctor.ssid).getName());
        assertTrue(AppRunner.crashes.isEmpty());
    }
}
