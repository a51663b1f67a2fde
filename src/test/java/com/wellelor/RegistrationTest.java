/*
 * Registers a new patient from the login screen against a local server, then signs in with that
 * account. setUp clears the static state a new process would lack and points the app at the server
 * before any screen starts. The test goes through the register dialog, the profile form, two picks
 * in the country search list, the terms box and the save. It then checks the stored account and
 * the sign-in that follows. The checkbox helpers walk a view tree depth-first and consider only
 * boxes that are themselves visible.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.wellelor.server.StandInServer;
import com.wellelor.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering a patient account from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * One server per test, started on port 0 and then asked for its real port.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // This runs first so no encryption key or user database left by an earlier test reaches
        // the login screen.
        SignInTest.freshProcess();
        server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(SignInTest.app(), "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        StandInServer.reset();
    }

    /** Picks a country in the country list the form opened, and hands the pick back to the form. */
    static void pickCountry(Activity form, String country) {
        // The tap on the country field must have started a screen for result; that pending intent
        // is taken and checked to target the country search.
        Intent search = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(UserInformationActivitySearchCountry.class.getName(), search.getComponent().getClassName());
        // The search screen is built from the very intent the form sent.
        UserInformationActivitySearchCountry list = Robolectric.buildActivity(UserInformationActivitySearchCountry.class, search).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        // Finds the row whose adapter item equals the country name and clicks it, using its
        // position as the id. If no row matches, nothing is clicked and the finishing check below
        // fails.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (country.equals(listView.getAdapter().getItem(i))) {
                listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
                break;
            }
        }
        assertTrue(list.isFinishing());
        // Hands the list's result code and data back to the form, as the framework does when a
        // screen started for result returns.
        shadowOf(form).receiveResult(search, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void aPatientRegistersFromTheLoginScreenAndSignsIn() {
        LoginActivity login = AppRunner.startLogin();
        // The register link opens a dialog, and its positive button starts the profile form.
        login.findViewById(R.id.register_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonPositive).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PatientInformationActivity.class.getName(), next.getComponent().getClassName());

        PatientInformationActivity form = Robolectric.buildActivity(PatientInformationActivity.class, next).setup().get();
        ((EditText) form.findViewById(R.id.firstNameField)).setText("Ann");
        ((EditText) form.findViewById(R.id.lastNameField)).setText("Lee");
        // a top-level domain longer than four letters is a valid address
        ((EditText) form.findViewById(R.id.emailField)).setText("ann@example.health");
        // fButton chooses the gender, which the form needs before saving.
        form.findViewById(R.id.fButton).performClick();
        ((EditText) form.findViewById(R.id.newPassword)).setText("Secret123");
        ((EditText) form.findViewById(R.id.confirmPassword)).setText("Secret123");
        form.findViewById(R.id.countryText).performClick();
        pickCountry(form, "United States");
        // A second pick checks that the form follows a change of country, not only the first
        // choice.
        form.findViewById(R.id.countryText).performClick();
        pickCountry(form, "Canada");
        // a change of country lists the new country's provinces
        assertEquals("Alberta", form.provinceAdapter.getItem(1));
        // The first visible checkbox in the form's layout is taken as the terms box.
        CheckBox terms = findCheckBox(form.findViewById(R.id.layout));
        assertNotNull(terms);
        terms.setChecked(true);
        // Drops the country searches started earlier, so the next started screen is the one the
        // save opens.
        shadowOf(form).clearNextStartedActivities();
        shadowOf(form).clickMenuItem(R.id.submitButton);

        // The save runs in the background; it ends by starting the login screen again.
        AppRunner.settle(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The server now holds the account under the new email, as a patient, with the last
        // country picked.
        Store.Account account = Store.find("ann@example.health");
        assertNotNull(account);
        assertEquals(Store.PATIENT, account.role);
        assertEquals("Canada", account.profile.optString("country"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // The registered toast is checked only after the login screen's fragment has a view.
        AppRunner.settle(() -> again.getFragment() != null && again.getFragment().getView() != null);
        assertEquals(again.getString(R.string.registered), ShadowToast.getTextOfLatestToast());
        Intent home = SignInTest.signIn(again, "ann@example.health", "Secret123");
        assertEquals(GuideActivity.class.getName(), home.getComponent().getClassName());
        // The first name typed into the form reaches the signed-in user.
        assertEquals("Ann", PageChangeClickListener.Current.getUser(again).getFirst_name());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /**
     * Depth-first, parent before children, returning the first visible CheckBox or null. Only the
     * box's own visibility is checked, so a visible box inside a hidden parent still counts.
     */
    static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox && view.getVisibility() == View.VISIBLE) return (CheckBox) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findCheckBox(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same walk, but every later match overwrites the earlier one, so it returns the last visible
     * CheckBox in tree order, or null.
     */
    static CheckBox lastCheckBox(View view) {
        CheckBox last = view instanceof CheckBox && view.getVisibility() == View.VISIBLE ? (CheckBox) view : null;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                CheckBox found = lastCheckBox(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) last = found;
            }
        }
        return last;
    }
}
