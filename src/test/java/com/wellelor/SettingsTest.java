/*
 * Checks the settings screen, reached from the side menu after a real sign-in against a local
 * server. It covers session security and language choices, the notification reminder,
 * serial-number activation, the licence list and the payment card. Each preference is tapped
 * through its row in the settings list, so the app's own click handling runs. The dialogs and
 * fragments this opens are then found by the tag "dialog" or as the latest dialog. tearDown
 * restores the default locale, because the language test changes it for the whole JVM, and then
 * stops the server.
 */
package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.wellelor.server.Payments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final ProfileSteps steps = new ProfileSteps();
    /**
     * Captured when the test object is built, before the test body runs, so tearDown can undo a
     * language switch.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        steps.startServer();
        com.wellelor.server.StandInServer.addAccount(ProfileSteps.EMAIL, ProfileSteps.PASSWORD, 1);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        steps.stopServer();
    }

    private Activity openSettings() {
        return ProfileSteps.openMenu(steps.signIn(ProfileSteps.EMAIL, ProfileSteps.PASSWORD), R.string.menu_settings);
    }

    @Test
    public void sessionSecurityAndLanguageAreChosenFromTheirLists() {
        Activity settings = openSettings();
        ProfileSteps.clickPreference(settings, R.string.key_preference_security);
        // The security choice opens as a framework fragment tagged "dialog", and its rows are
        // found by their visible text.
        SettingsListFragment list = (SettingsListFragment) settings.getFragmentManager().findFragmentByTag("dialog");
        ProfileSteps.withText(list.getView(), "Stay signed in for 24 hours").performClick();
        AppRunner.settle(() -> true);
        // The 24-hour choice is stored as the string "2", and the preference title then shows the
        // chosen label.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(settings.getString(R.string.key_preference_security), null));
        assertEquals("Stay signed in for 24 hours", ProfileSteps.preference(settings, R.string.key_preference_security).getTitle().toString());

        ProfileSteps.clickPreference(settings, R.string.key_preference_language);
        list = (SettingsListFragment) settings.getFragmentManager().findFragmentByTag("dialog");
        ProfileSteps.withText(list.getView(), "Français").performClick();
        AppRunner.settle(() -> true);
        // Choosing Français must switch both the JVM default locale and the resources'
        // configuration to fr.
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    @Test
    public void notificationsOnCreateTheReminderAndOffMarkRemindersDeleted() {
        // Granted before the settings open, so the permission is in place for the first tap on
        // notifications.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        Activity settings = openSettings();
        // Reminder.isDeleted is static, so the first tap has to flip it from its starting value.
        assertTrue("reminders start off", Reminder.isDeleted());
        ProfileSteps.clickPreference(settings, R.string.key_preference_notification);
        assertFalse(Reminder.isDeleted());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(settings.getString(R.string.key_preference_notification), false));
        // The reminder is looked up in the local database for the signed-in patient and must be
        // active.
        Reminder reminder = new ReminderDatabaseHandler(settings).getReminder(PageChangeClickListener.Current.getPatient(settings));
        assertNotNull(reminder);
        assertTrue(reminder.isActive());

        // Turning notifications off asks for confirmation; only the positive button applies it.
        ProfileSteps.clickPreference(settings, R.string.key_preference_notification);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(() -> true);
        assertTrue(Reminder.isDeleted());
        // The default here is true, so the check passes only if false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(settings.getString(R.string.key_preference_notification), true));
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    @Test
    public void aSerialNumberIsRefusedAsTheDeviceMakersActivationCannotBeReached() {
        Activity settings = openSettings();
        ProfileSteps.clickPreference(settings, R.string.key_preference_serial_number);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The serial field is the first EditText anywhere in the dialog's decor view.
        ProfileSteps.first(ProfileSteps.dialogView(dialog), EditText.class).setText("DL4-00123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal arrives as a toast; String.valueOf turns a missing toast into "null" instead
        // of throwing.
        assertTrue(AppRunner.settle(() -> ProfileSteps.ACTIVATION_REFUSED.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // After the refusal, the title keeps its default and the user stays unactivated, with 0.
        assertEquals(settings.getString(R.string.title_preference_serial_number),
                ProfileSteps.preference(settings, R.string.key_preference_serial_number).getTitle().toString());
        assertEquals(0, PageChangeClickListener.Current.getUser(settings).getIs_activated());
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    @Test
    public void licencesListShowsTheShippedNotices() {
        Activity settings = openSettings();
        ProfileSteps.clickPreference(settings, R.string.key_preference_licenses);
        // The licences screen is the one settings started last.
        SettingsLicensesActivity licences = ProfileSteps.follow(settings);
        ListView list = licences.findViewById(R.id.listView);
        // Nine notices are expected, and at least one of them must begin with the Stripe SDK name.
        assertEquals(9, list.getAdapter().getCount());
        boolean stripe = false;
        // The |= keeps stripe true once any row has matched.
        for (int i = 0; i < list.getAdapter().getCount(); i++) stripe |= list.getAdapter().getItem(i).toString().startsWith("Stripe Android SDK");
        assertTrue(stripe);
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }

    @Test
    public void paymentCardOnFileIsShownAndANewCardIsRefused() {
        // The card with last four digits 0042 is put on file on the server before sign-in, so
        // settings can fetch it.
        Payments.putCardOnFile(ProfileSteps.EMAIL, "0042", "Visa");
        Activity settings = openSettings();
        // The expected title is the hidden-card prefix followed by the last four digits.
        String onFile = settings.getString(R.string.credit_card_hidden) + "0042";
        assertTrue(AppRunner.settle(() -> onFile.equals(String.valueOf(
                ProfileSteps.preference(settings, R.string.key_preference_credit_card).getTitle()))));
        ProfileSteps.clickPreference(settings, R.string.key_preference_credit_card);
        AppRunner.settle(() -> true);
        // The card form is an AndroidX fragment, so it is found through the support fragment
        // manager, unlike the security list.
        PaymentCardFragment card = (PaymentCardFragment) ((androidx.fragment.app.FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentByTag("dialog");
        View view = card.getView();
        // The card number goes into the first EditText inside the card form.
        ProfileSteps.first(view.findViewById(R.id.credit_card_form), EditText.class).setText("4242424242424242");
        ((EditText) view.findViewById(R.id.expiryMonth)).setText("12");
        ((EditText) view.findViewById(R.id.expiryYear)).setText("30");
        ((EditText) view.findViewById(R.id.cvv)).setText("123");
        // With number, month, year and code all filled, save must be enabled.
        assertTrue(view.findViewById(R.id.saveButton).isEnabled());
        view.findViewById(R.id.saveButton).performClick();
        AppRunner.settle(() -> true);
        assertEquals(settings.getString(R.string.error_stripe_credit_card_unexpected), ShadowToast.getTextOfLatestToast());
        // the payment service cannot be reached: no card token, so the card on file stays
        assertEquals(onFile, ProfileSteps.preference(settings, R.string.key_preference_credit_card).getTitle().toString());
        // After the failure, save is enabled again so the user can retry.
        assertTrue(card.getView().findViewById(R.id.saveButton).isEnabled());
        // the card on file was only fetched, not added
        AppRunner.idle();
        // This is checked after idle, so an event sent late by the failed save would already have
        // been recorded.
        assertNull(AnalyticsTest.mixpanelEvent(settings.getApplication(), "Credit Card Added"));
        assertTrue(AppRunner.crashes.toString(), AppRunner.crashes.isEmpty());
    }
}
