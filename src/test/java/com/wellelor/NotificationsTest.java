/*
 * Runs the patient app under Robolectric against a local test server and checks reminders, alarm
 * and push notifications, the home page's items and background sync. Before each test the process
 * state and job queue are reset, the server is started on a free port and one patient account is
 * added. After each test the server, its store and the published news are reset. Tests chain the
 * helpers: spot seeds records, signIn goes through the login form, push delivers a message, next
 * and open turn started intents into running screens, and JobQueue.run executes work the app
 * enqueued. The rules test calls Reminder's date logic directly.
 */
package com.wellelor;

import com.wellelor.device.WindowSurface;
import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParsePush;
import com.wellelor.server.NewsApi;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminders, reminder notifications, push messages, the home page's news and the background sync
 * of the patient app, from sign-in on, against the stand-in server. Pushes come through the
 * stand-in push service (ParsePush); background work runs as the OS's job scheduler would run it
 * (JobQueue).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WindowSurface.class, NotificationsTest.JobQueue.class})
public class NotificationsTest {

    // Credentials of the account created in startServer. They are reused by signIn and by
    // SignInTest.signIn after a notification tap leads back to the login screen.
    static final String EMAIL = "ann@example.org";
    static final String PASSWORD = "Remind-2024";

    private StandInServer server;
    private int patient;
    private Context app;
    // Controller of the spots list that signIn started. Keeping it lets a test pause and stop that
    // list to put the app in the background.
    private ActivityController<WoundListActivity> home;

    @Before
    public void startServer() throws Exception {
        // The reset runs here before the server starts and again in stopServer, so no test sees
        // another test's app state or queued jobs.
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port; signIn then points the app at server.port().
        server = StandInServer.start(0);
        patient = StandInServer.addAccount(EMAIL, PASSWORD, 1);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        StandInServer.reset();
        NewsApi.reset();
        freshProcess();
    }

    /* ---------------------------------- jobs ---------------------------------- */

    @Test
    public void aSpotReminderIsSetOnTheSpotOnceRemindersAreOnInTheSettings() throws Exception {
        // spot returns the server id of the new record, which is later compared with the stored
        // and current spots.
        int spot = spot("a-1", "Freckle", "Arm");
        WoundListActivity list = signIn();
        WoundActivity spotScreen = openSpot(list, "Spot 1 - Freckle");

        // reminders are off in the settings: the reminder screen says so and sends the user there
        shadowOf(spotScreen).clickMenuItem(R.id.action_reminder);
        // With reminders off, the screen disables its switch and turns the save button into a way
        // to the settings.
        ReminderActivity off = open(next(), ReminderActivity.class);
        assertEquals("Reminders are off.\nReminder settings", text(off, R.id.labelNext));
        assertFalse(off.findViewById(R.id.switchButton).isEnabled());
        assertEquals("Go to settings", text(off, R.id.buttonSave));
        off.findViewById(R.id.buttonSave).performClick();
        assertTrue(off.isFinishing());
        // The save click started the settings screen; turnOnReminders opens that intent, switches
        // reminders on and closes it.
        turnOnReminders(next());

        shadowOf(spotScreen).clickMenuItem(R.id.action_reminder);
        ReminderActivity screen = open(next(), ReminderActivity.class);
        // The switch is turned on first, then one month is picked, which updates the label with
        // the coming date.
        screen.findViewById(R.id.switchButton).performClick();
        screen.findViewById(R.id.button1month).performClick();
        // Computed from today's date, so the label matches as long as both are read on the same
        // day.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 1);
        assertEquals("Next reminder: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(due.getTime()), text(screen, R.id.labelNext));
        screen.findViewById(R.id.buttonSave).performClick();
        assertTrue(screen.isFinishing());

        // The reminder is read back through the stored spot. Frequency code 1 is the one-month
        // case, as in the rules test's table.
        Reminder reminder = new ReminderDatabaseHandler(app).getReminder(WoundDatabaseHandler.getInstance(app).getMole(spot));
        assertTrue(reminder.isActive());
        assertEquals(1, reminder.getFrequency());
        // The fire date counts one month from the stored start date, not from the moment of this
        // check.
        Calendar fire = DateUtil.getCalendar(reminder.getStartDate());
        fire.add(Calendar.MONTH, 1);
        assertEquals(DateUtil.getDate(fire.getTimeInMillis()), reminder.getFireDate());
        // its alarm goes off at that time
        assertNotNull(alarmAt(reminder.getFireDate()));
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theReminderAlarmPostsANotificationWhoseTapOpensTheSpot() throws Exception {
        int spot = spot("a-1", "Freckle", "Arm");
        WoundListActivity list = signIn();
        // A one-week reminder. Its alarm's PendingIntent is sent directly below instead of waiting
        // for the trigger time.
        Reminder reminder = setSpotReminder(list, "Spot 1 - Freckle", R.id.button1week);

        alarmAt(reminder.getFireDate()).operation.send();
        // The alarm's handling posts the notification asynchronously, so the test waits until one
        // exists.
        AppRunner.settle(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("Spot check reminder", shadowOf(notification).getContentTitle());
        // The content text joins the spot's full site name and its tag with a newline.
        assertEquals("Right arm - Front\nFreckle", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.notification_channel_reminders), notification.getChannelId());
        // the next one is planned again
        assertNotNull(alarmAt(new ReminderDatabaseHandler(app).getReminder(reminder.getId()).getFireDate()));

        // a tap opens the app; once signed in (the settings ask for the password each time) it opens the spot
        notification.contentIntent.send();
        // The settings ask for the password each time, so the tap first lands on the login screen.
        LoginActivity login = open(next(), LoginActivity.class);
        WoundListActivity again = open(SignInTest.signIn(login, EMAIL, PASSWORD), WoundListActivity.class);
        // After sign-in the list goes straight on to the spot screen, with the alarm's spot as the
        // current wound.
        assertEquals(WoundActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(spot, PageChangeClickListener.Current.getWound(again).getSsid());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aDiagnosisPushShowsItsDialogAndOpensTheDiagnosis() throws Exception {
        int spot = spot("a-1", "Freckle", "Arm");
        // The checkup must exist on the server before the diagnosis, which refers to it by
        // checkup_id.
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-1").put("mole_id", spot)
                .put("date", "2024-04-02T09:00:00Z"));
        WoundListActivity list = signIn();
        // Waits for the first sync to finish and the spot to show before anything is pushed.
        settle(list, "Spot 1 - Freckle");
        // the app registered the device for the patient's pushes (the installation the server pushes to)
        assertTrue(AppRunner.settle(() -> installedFor(patient, "patient")));

        // the doctor's assessment is made on the server, which pushes it to the patient's app
        int diagnosis = RecordsApi.add(RecordsApi.DIAGNOSIS, patient, new JSONObject().put("uuid", "d-1").put("checkup_id", checkup)
                .put("doctor", "Dr. Mole").put("notes", "Nothing to worry about").put("status_id", 1)
                .put("primary_diagnosis_name", "Benign nevus").put("date", "2024-04-03T09:00:00Z"));
        // The outer alert is the notification text. push_data carries the ids, and its alert and
        // message make up the dialog's body.
        push(new JSONObject().put("alert", "New assessment").put("push_data", new JSONObject().put("diagnosis_id", diagnosis)
                .put("patient_id", patient).put("alert", "Dr. Mole assessed your spot").put("message", "Benign nevus")));

        PushNotificationActivity screen = open(next(), PushNotificationActivity.class);
        // The buttons are enabled only once the records are synced; readyDialog waits for that.
        AlertDialog dialog = readyDialog();
        assertEquals(List.of("New diagnosis", "Dr. Mole assessed your spot\nBenign nevus", "Cancel", "Show"),
                AppRunner.visibleTexts(dialog.getWindow().getDecorView()));
        // "Show" starts the diagnoses screen with the pushed diagnosis as current, and the push
        // screen finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(PreviousDiagnosesActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(diagnosis, PageChangeClickListener.Current.getDiagnosis(screen).getSsid());
        assertTrue(screen.isFinishing());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void theHomePageListsTheNewsAndAssessmentsFilteredByKind() throws Exception {
        int spot = spot("a-1", "Freckle", "Arm");
        int checkup = RecordsApi.add(RecordsApi.CHECKUP, patient, new JSONObject().put("uuid", "c-1").put("mole_id", spot)
                .put("date", "2024-04-02T09:00:00Z"));
        // A second spot; the reminder below is set on it.
        spot("b-1", "Mole", "Back");
        // A second account, so that a news item addressed to it can be checked as hidden from Ann.
        int other = StandInServer.addAccount("bob@example.org", "Other-2024", 1);
        // Published with -1, this item is expected in Ann's list, while the item published to the
        // other account is not.
        NewsApi.publish(-1, "Sun safety", "Use sunscreen in summer", "https://example.org/sun");
        NewsApi.publish(other, "For Bob", "Not for Ann", "");
        WoundListActivity list = signIn();
        setSpotReminder(list, "Spot 2 - Mole", R.id.button1week);
        // an assessment that came in after the first sync (a later second than the sync's, which it
        // may share when the test is fast)
        RecordsApi.add(RecordsApi.DIAGNOSIS, patient, new JSONObject().put("uuid", "d-1").put("checkup_id", checkup)
                .put("notes", "Nothing to worry about").put("status_id", 1).put("primary_diagnosis_name", "Benign nevus")
                .put("date", "2024-04-03T09:00:00Z").put("last_modified",
                        java.time.Instant.now().plusSeconds(2).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()));
        // The refresh runs a second sync. It picks up the diagnosis because its last_modified is
        // past the first sync's second: for example, a now of 10:00:00.7 gives 10:00:02.
        pullToRefresh(list);
        // The assessment arrives as a local news item of type "diagnosis".
        assertTrue(AppRunner.settle(() -> new NewsItemDatabaseHandler(list).getNewsList().stream()
                .anyMatch(item -> "diagnosis".equals(item.getType()))));

        // the new assessment counts as unseen on the menu's home entry of the next screen
        GuideActivity guide = open(menu(list, "Guide"), GuideActivity.class);
        // The unseen count on the Home entry is checked on the guide's menu, the screen opened
        // after the assessment arrived.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.menuLayout).findViewWithTag("menu_home")
                .findViewById(R.id.menu_item_count).getVisibility());

        HomePageActivity page = open(menu(guide, "Home"), HomePageActivity.class);
        ListView items = page.findViewById(R.id.list);
        // Three items are expected: the public news, the assessment and the spot's reminder. The
        // other account's item is not among them.
        assertTrue(AppRunner.settle(() -> items.getAdapter().getCount() == 3));
        List<String> all = AppRunner.visibleTexts(items);
        assertTrue(all.toString(), all.containsAll(List.of("Sun safety", "Use sunscreen in summer", "Benign nevus",
                "Nothing to worry about", "Spot check reminder")));
        assertFalse(all.contains("For Bob"));

        // the reminders' filter shows while reminders are on: the spot's reminder due within a month
        page.findViewById(R.id.radio_reminders).performClick();
        // The settle result is ignored here; if the filter never applies, the text check below is
        // what fails.
        AppRunner.settle(() -> items.getAdapter().getCount() == 1);
        assertEquals("Spot check reminder", AppRunner.visibleTexts(items).get(0));

        page.findViewById(R.id.radio_news).performClick();
        AppRunner.settle(() -> items.getAdapter().getCount() == 1);
        // Only the first two texts are compared, the title and body of the single news item.
        assertEquals(List.of("Sun safety", "Use sunscreen in summer"), AppRunner.visibleTexts(items).subList(0, 2));
        page.findViewById(R.id.radio_assessments).performClick();
        AppRunner.settle(() -> AppRunner.visibleTexts(items).contains("Benign nevus"));
        assertEquals(1, items.getAdapter().getCount());
        page.findViewById(R.id.radio_news).performClick();
        AppRunner.settle(() -> AppRunner.visibleTexts(items).contains("Sun safety"));
        // a news item with a web address opens it
        shadowOf(items).performItemClick(0);
        // After the news filter, item 0 is the news item. Because it has a web address, its click
        // starts a view intent for that address.
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/sun", web.getDataString());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void pushedChangesAreFetchedInTheBackgroundAndShownOnTheOpenScreen() throws Exception {
        spot("a-1", "Freckle", "Arm");
        WoundListActivity list = signIn();
        settle(list, "Spot 1 - Freckle");

        // the doctor adds a spot and renames the patient on the server, which tells the app
        spot("b-1", "Mole", "Back");
        // A pull for the mole type with the patient's id. The profile is then changed under the
        // Store class lock, which the read helpers in this file also take.
        push(new JSONObject().put("push_data", new JSONObject().put("pull_entity", "type_mole").put("patient_ssid", patient)));
        synchronized (Store.class) {
            Store.accounts.get(patient).profile.put("first_name", "Anna").put("last_name", "Lind");
            // Bumping lastModified marks the renamed profile as newer than the app's copy.
            Store.accounts.get(patient).lastModified = Store.now();
        }
        push(new JSONObject().put("push_data", new JSONObject().put("pull_entity", "type_patient")));
        // Each push enqueued one piece of background work, so run executes both and returns 2.
        assertEquals(2, JobQueue.run());

        // The already open list shows the spot fetched in the background, with no manual refresh.
        settle(list, "Spot 2 - Mole");
        assertEquals("Anna Lind", new PatientDatabaseHandler(app).getPatient(patient).getName());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- rules ---------------------------------- */

    @Test
    public void theNextReminderIsTheFirstRepeatOfItsFrequencyAfterNowOnThePreferredDay() {
        Calendar start = Calendar.getInstance();
        // The start lies ten days back, so the number of repeats differs by frequency: a weekly
        // reminder needs two (four days ahead of now), every other frequency needs one.
        start.add(Calendar.DAY_OF_MONTH, -10);
        // frequency code, calendar field and amount of one repeat, repeats from 10 days ago
        int[][] cases = {{5, Calendar.WEEK_OF_YEAR, 1, 2}, {6, Calendar.WEEK_OF_YEAR, 2, 1}, {1, Calendar.MONTH, 1, 1},
                {2, Calendar.MONTH, 3, 1}, {3, Calendar.MONTH, 6, 1}, {4, Calendar.YEAR, 1, 1}};
        for (int[] c : cases) {
            Reminder reminder = new Reminder();
            reminder.setFrequency(c[0]);
            reminder.setStartDate(DateUtil.getDate(start.getTimeInMillis()));
            Calendar expected = (Calendar) start.clone();
            // Each case expects the start plus amount times repeats. For example, code 5 gives
            // start plus two weeks, four days from now, and code 2 gives start plus three months.
            expected.add(c[1], c[2] * c[3]);
            assertEquals("frequency " + c[0], DateUtil.getDate(expected.getTimeInMillis()), Reminder.getFireDate(app, reminder, 0));
        }
        // on the preferred day of the week: the first such day from then on
        Reminder weekly = new Reminder();
        weekly.setFrequency(5);
        weekly.setStartDate(DateUtil.getDate(start.getTimeInMillis()));
        // The plain weekly date is computed first; the Monday variant must be the first Monday on
        // or after it.
        Calendar monday = DateUtil.getCalendar(Reminder.getFireDate(app, weekly, 0));
        // Days forward to Monday, 0 when the date already is one. A Thursday (5) gives (2 - 5 + 7)
        // % 7 = 4.
        int shift = (Calendar.MONDAY - monday.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        monday.add(Calendar.DAY_OF_MONTH, shift);
        assertEquals(DateUtil.getDate(monday.getTimeInMillis()), Reminder.getFireDate(app, weekly, Calendar.MONDAY));
        // without a start date it counts from now; "off" has no next date
        Reminder fresh = new Reminder();
        fresh.setFrequency(6);
        // Code 6 repeats every two weeks, so a reminder with no start date should fire about 14
        // days from now.
        long fromNow = Reminder.getFireDateInMillis(Reminder.getFireDate(app, fresh, 0)) - System.currentTimeMillis();
        // A clock change inside those 14 days shifts the millisecond gap by an hour, so the check
        // allows that plus five seconds.
        assertTrue(Math.abs(fromNow - 14L * 24 * 3600 * 1000) < 3600 * 1000 + 5000);
        fresh.setFrequency(0);
        // Frequency 0 yields an empty date string rather than a date.
        assertEquals("", Reminder.getFireDate(app, fresh, 0));
    }

    @Test
    public void afterARestartTheActiveRemindersAlarmsAreSetAgainAndASwitchedOffReminderHasNone() throws Exception {
        spot("a-1", "Freckle", "Arm");
        spot("b-1", "Mole", "Back");
        WoundListActivity list = signIn();
        Reminder freckle = setSpotReminder(list, "Spot 1 - Freckle", R.id.button1week);
        Reminder mole = setSpotReminder(list, "Spot 2 - Mole", R.id.button3months);
        // The patient's general reminder exists besides the two spot reminders and gets its own
        // alarm, which makes three.
        Reminder general = new ReminderDatabaseHandler(app).getReminder(PageChangeClickListener.Current.getPatient(app));

        // After the restart, exactly the three active reminders have alarms again.
        restartDevice();
        assertEquals(3, scheduledAlarms().size());
        for (Reminder reminder : new Reminder[]{freckle, mole, general}) {
            assertNotNull(alarmAt(reminder.getFireDate()));
        }

        // the mole's reminder is switched off: its alarm goes, and does not come back at a restart
        WoundActivity spotScreen = openSpot(list, "Spot 2 - Mole");
        shadowOf(spotScreen).clickMenuItem(R.id.action_reminder);
        ReminderActivity screen = open(next(), ReminderActivity.class);
        // Tapping the switch turns the active reminder off, and saving takes its alarm away at
        // once.
        screen.findViewById(R.id.switchButton).performClick();
        screen.findViewById(R.id.buttonSave).performClick();
        assertFalse(new ReminderDatabaseHandler(app).getReminder(mole.getId()).isActive());
        assertEquals(2, scheduledAlarms().size());
        // The boot work reschedules only active reminders, so the count stays at two.
        restartDevice();
        assertEquals(2, scheduledAlarms().size());
        assertNotNull(alarmAt(freckle.getFireDate()));
        assertNotNull(alarmAt(general.getFireDate()));
    }

    @Test
    public void aPhotoRequestOpensTheCameraForThatSpotAsOverviewOrDermoscopic() throws Exception {
        int spot = spot("a-1", "Freckle", "Arm");
        WoundListActivity list = signIn();
        settle(list, "Spot 1 - Freckle");
        // The same request is pushed twice below, once for each camera button.
        JSONObject request = new JSONObject().put("alert", "New photos requested").put("push_data", new JSONObject()
                .put("action", "push_camera").put("mole_ssid", spot).put("patient_ssid", patient).put("alert", "Please retake the arm"));

        push(request);
        open(next(), PushNotificationActivity.class);
        AlertDialog dialog = readyDialog();
        assertEquals(List.of("New photos requested", "Please retake the arm", "Cancel", "Overview", "Dermoscopic"),
                AppRunner.visibleTexts(dialog.getWindow().getDecorView()));
        // The negative button starts the camera with the clinical image type set and the requested
        // spot made current.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent camera = next();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(GalleryImage.Type.CLINICAL.ordinal(), camera.getIntExtra(app.getString(R.string.image_type), -1));
        assertEquals(spot, PageChangeClickListener.Current.getWound(app).getSsid());
        // Empties the queue of started intents, so next() below sees only the second push's
        // screens.
        clearStarted();

        push(request);
        open(next(), PushNotificationActivity.class);
        // The positive button starts the camera with no image type but with the push_camera flag.
        readyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        camera = next();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertFalse(camera.hasExtra(app.getString(R.string.image_type)));
        assertTrue(camera.getBooleanExtra(app.getString(R.string.push_camera), false));
    }

    @Test
    public void aPushForSomeoneElseOrWithoutDataOpensNothingAndPlanUsageIsOnlyLogged() throws Exception {
        int spot = spot("a-1", "Freckle", "Arm");
        int bob = StandInServer.addAccount("bob@example.org", "Other-2024", 1);
        WoundListActivity list = signIn();
        settle(list, "Spot 1 - Freckle");

        // a photo request addressed to another patient: an empty dialog that only cancels
        push(new JSONObject().put("alert", "New photos requested").put("push_data", new JSONObject()
                .put("action", "push_camera").put("mole_ssid", spot).put("patient_ssid", bob).put("alert", "Retake")));
        // readyDialog is not used because it waits for an enabled positive button, and this dialog
        // shows only Cancel.
        PushNotificationActivity screen = open(next(), PushNotificationActivity.class);
        AppRunner.settle(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Cancel"), AppRunner.visibleTexts(dialog.getWindow().getDecorView()));
        // Cancel is the neutral button here. It finishes the push screen and starts nothing else.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRunner.settle(screen::isFinishing));
        assertNull(nextOrNull());

        // a push over the plan's usage, without push_data: no screen, a warning in the server's log
        push(new JSONObject().put("alert", "Your plan is used up").put("plan_usage", true));
        assertNull(nextOrNull());
        // The warning is matched in the server's log store by its exact message and level.
        assertTrue(AppRunner.settle(() -> logged("in func showNotification. notification: plan usage over", "warning")));
        // and a push with neither does nothing at all
        push(new JSONObject().put("alert", "Hello"));
        assertNull(nextOrNull());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    @Test
    public void aPushWhileTheAppIsInTheBackgroundIsANotificationThatOpensTheAppOnIt() throws Exception {
        int spot = spot("a-1", "Freckle", "Arm");
        WoundListActivity list = signIn();
        settle(list, "Spot 1 - Freckle");
        // Pausing and stopping the list puts the app in the background, so the push turns into a
        // system notification instead of a screen.
        home.pause().stop();

        push(new JSONObject().put("alert", "New photos requested").put("push_data", new JSONObject()
                .put("action", "push_camera").put("mole_ssid", spot).put("patient_ssid", patient).put("alert", "Please retake the arm")));
        assertNull(nextOrNull());
        Notification notification = notifications().get(0);
        // The title is the app name and the text is the push's outer alert. The inner alert
        // appears only later, in the dialog.
        assertEquals("WelleLor", shadowOf(notification).getContentTitle());
        assertEquals("New photos requested", shadowOf(notification).getContentText());

        // a tap opens the app, which shows the push once the user has signed in
        notification.contentIntent.send();
        LoginActivity login = open(next(), LoginActivity.class);
        open(SignInTest.signIn(login, EMAIL, PASSWORD), WoundListActivity.class);
        // After sign-in the pending push is started, carrying its push_data as a JSON string
        // extra.
        Intent shown = next();
        assertEquals(PushNotificationActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(spot, new JSONObject(shown.getStringExtra(app.getString(R.string.push_data))).getInt("mole_ssid"));
        open(shown, PushNotificationActivity.class);
        assertEquals("Please retake the arm", AppRunner.visibleTexts(readyDialog().getWindow().getDecorView()).get(1));
    }

    @Test
    public void aConsentPushOpensTheConsentFormToSign() throws Exception {
        spot("a-1", "Freckle", "Arm");
        WoundListActivity list = signIn();
        settle(list, "Spot 1 - Freckle");

        push(new JSONObject().put("alert", "Please sign the consent").put("push_data", new JSONObject()
                .put("action", "consent_form").put("patient_id", patient)));
        PushNotificationActivity screen = open(next(), PushNotificationActivity.class);
        // A consent push shows a signature fragment as the screen's content instead of a dialog.
        assertTrue(AppRunner.settle(() -> screen.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ConsentSignatureFragment));
        // Waits for the fragment's text to be laid out before checking for it.
        AppRunner.settle(() -> AppRunner.visibleTexts(screen.getWindow().getDecorView()).contains("Please sign below"));
        assertTrue(AppRunner.visibleTexts(screen.getWindow().getDecorView()).contains("Please sign below"));
        assertEquals(patient, PageChangeClickListener.Current.getPatient(screen).getSsid());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppRunner.crashes.isEmpty());
    }

    /* ---------------------------------- helpers ---------------------------------- */

    /**
     * Keeps the work enqueued for JobIntentServices and runs it as the OS's job scheduler would:
     * each piece in a new instance of its service, on a worker thread (Robolectric's job scheduler
     * only records the job).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, since Robolectric creates the shadow instances. It is guarded by its own lock
         * because enqueue, clear and run all touch it.
         */
        private static final List<Object[]> queued = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (queued) {
                // Only the job's service, taken from the JobInfo, and the work's intent are needed
                // to run the work again.
                queued.add(new Object[]{job, work.getIntent()});
            }
            // The call still goes on to Robolectric's shadow, which keeps that shadow's own
            // bookkeeping and its return value.
            return super.enqueue(job, work);
        }

        static void clear() {
            synchronized (queued) {
                queued.clear();
            }
        }

        /** @return the number of pieces of work run */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static int run() throws Exception {
            List<Object[]> jobs;
            synchronized (queued) {
                // The queue is copied and cleared under the lock, so work enqueued while these
                // jobs run waits for a later run call.
                jobs = new ArrayList<>(queued);
                queued.clear();
            }
            for (Object[] job : jobs) {
                // The service class is found by the component name in the JobInfo and built
                // through Robolectric, which runs its onCreate.
                Class<?> type = Class.forName(((JobInfo) job[0]).getService().getClassName());
                Object service = Robolectric.buildService((Class) type).create().get();
                // onHandleWork is protected in JobIntentService subclasses, so it is reached
                // through reflection with setAccessible.
                Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                Throwable[] failure = new Throwable[1];
                // The work runs on a worker thread while the test thread keeps settling until that
                // thread ends, so anything the work waits on from the main thread can still run.
                Thread worker = new Thread(() -> {
                    try {
                        handle.invoke(service, job[1]);
                    } catch (Throwable t) {
                        // Any failure is carried out of the thread and rethrown after it ends. An
                        // exception thrown by the service arrives wrapped in an
                        // InvocationTargetException.
                        failure[0] = t;
                    }
                });
                worker.start();
                AppRunner.settle(() -> !worker.isAlive());
                // join guarantees the thread has ended and its write to failure is visible before
                // it is read.
                worker.join();
                // One more settle lets work the service posted before ending run before the next
                // job starts.
                AppRunner.settle(() -> true);
                if (failure[0] != null) throw new AssertionError(failure[0]);
            }
            // The count is of the snapshot taken above; work enqueued during the run is not
            // included.
            return jobs.size();
        }
    }

    /**
     * Each test starts the app as a new process would: the tests share one class loader, so the
     * app's process-wide state would otherwise point at the previous test's app.
     */
    static void freshProcess() throws Exception {
        AppRunner.freshProcess();
        // Work queued by the previous test must not run in this one.
        JobQueue.clear();
    }

    /** Signs in through the login form, skips the guide and shows the spots list. */
    WoundListActivity signIn() {
        LoginActivity login = AppRunner.startLogin();
        // The app's base URL is pointed at this test's server before the form is submitted.
        WelleLorApplication.changeBaseURL(login, "http://127.0.0.1:" + server.port());
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent intent = next();
        // The guide shows only on some sign-ins, so it is skipped only when it is the next screen.
        if (intent.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            GuideActivity guide = open(intent, GuideActivity.class);
            shadowOf(guide).clickMenuItem(R.id.action_skip);
            intent = next();
        }
        assertEquals(WoundListActivity.class.getName(), intent.getComponent().getClassName());
        // Kept in home so a test can later pause and stop this list.
        home = Robolectric.buildActivity(WoundListActivity.class, intent).setup();
        return home.get();
    }

    /** Taps the spot in the list; @return its screen */
    WoundActivity openSpot(WoundListActivity list, String name) {
        settle(list, name);
        // Taps are repeated until a screen starts, because a single tap may start nothing while
        // the list is still settling.
        AppRunner.tapUntilStarted(list, () -> row(list, name));
        return open(next(), WoundActivity.class);
    }

    /**
     * Turns reminders on in the settings screen the intent opens, as the user does (who allowed
     * the app the calendar when asked), and goes back.
     */
    void turnOnReminders(Intent intent) {
        // Granted first, so turning reminders on does not stop at a calendar permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        SettingsActivity settings = open(intent, SettingsActivity.class);
        ListView list = settings.findViewById(android.R.id.list);
        // Scans the preference list by key and clicks the notification entry. If the entry is
        // never found, nothing is clicked and the check below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && app.getString(R.string.key_preference_notification).equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Reminder.isDeleted stays true while reminders are off, so the wait ends once the click
        // has turned them on.
        AppRunner.settle(() -> !Reminder.isDeleted());
        assertFalse(Reminder.isDeleted());
        settings.finish();
    }

    /**
     * Turns reminders on in the settings (from the menu) if they are off, then sets the spot's
     * reminder on its screen. @return the stored reminder
     */
    Reminder setSpotReminder(WoundListActivity list, String spotName, int frequencyButton) {
        // Settings are visited only while reminders are off, so a test setting several reminders
        // turns them on once.
        if (Reminder.isDeleted()) {
            turnOnReminders(menu(list, "Settings"));
        }
        WoundActivity spotScreen = openSpot(list, spotName);
        shadowOf(spotScreen).clickMenuItem(R.id.action_reminder);
        ReminderActivity screen = open(next(), ReminderActivity.class);
        screen.findViewById(R.id.switchButton).performClick();
        screen.findViewById(frequencyButton).performClick();
        screen.findViewById(R.id.buttonSave).performClick();
        // The spot screen is finished, so later menu and list actions go through the list.
        spotScreen.finish();
        // The saved reminder is looked up by the current wound, which openSpot made the tapped
        // spot.
        return new ReminderDatabaseHandler(app).getReminder(PageChangeClickListener.Current.getWound(app));
    }

    /** The device restarts: alarms are gone until the app's boot receiver has run. */
    void restartDevice() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every scheduled alarm mimics a reboot clearing them. The boot broadcast then
        // enqueues exactly one piece of work, and running it sets the alarms again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        assertTrue(scheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        AppRunner.settle(() -> true);
        assertEquals(1, JobQueue.run());
    }

    List<ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    ShadowAlarmManager.ScheduledAlarm alarmAt(String date) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduledAlarms()) {
            // Matches on the exact trigger time in milliseconds and returns null when no alarm is
            // set for that date.
            if (alarm.triggerAtTime == Reminder.getFireDateInMillis(date)) return alarm;
        }
        return null;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The push service delivers a push to the device. */
    void push(JSONObject data) {
        ParsePush.deliver(app, data);
        AppRunner.settle(() -> true);
    }

    /** The push dialog once its buttons are enabled (the records have been synced). */
    static AlertDialog readyDialog() {
        AppRunner.settle(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        return dialog;
    }

    /** Whether the server holds a push installation of the user on the channel. */
    static boolean installedFor(int user, String channel) {
        synchronized (Store.class) {
            for (JSONObject installation : Store.installations.values()) {
                // The channel is matched as a substring of the array's JSON text with quotes
                // around the name, so "patient" does not match a longer name such as "patients".
                if (installation.optInt("user_id") == user && installation.optJSONArray("channels") != null
                        && installation.optJSONArray("channels").toString().contains("\"" + channel + "\"")) return true;
            }
        }
        return false;
    }

    static boolean logged(String message, String level) {
        synchronized (Store.class) {
            for (JSONObject entry : Store.logs) {
                if (message.equals(entry.optString("message")) && level.equals(entry.optString("level"))) return true;
            }
        }
        return false;
    }

    /** The screen the app started next (waits for it). */
    static Intent next() {
        Intent[] intent = new Intent[1];
        AppRunner.settle(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull("no screen started", intent[0]);
        return intent[0];
    }

    static Intent nextOrNull() {
        // Waits for a started intent but does not fail without one: it returns null if none
        // started within the settle.
        AppRunner.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void clearStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Starts the screen of a started intent as Android would. */
    static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails at once if the intent is for a different screen than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppRunner.settle(() -> true);
        return activity;
    }

    /** Clicks a navigation menu entry. @return the screen it started */
    static Intent menu(Activity activity, String label) {
        // The match is the label's text view, and its parent carries the click listener, so the
        // parent is clicked.
        View item = find(activity.findViewById(R.id.menu_items), label);
        ((View) item.getParent()).performClick();
        return next();
    }

    int spot(String uuid, String tag, String site) throws Exception {
        // Every spot is placed at the same point and facing with the same creation date; only the
        // uuid, tag and site vary. Returns the server id.
        return RecordsApi.add(RecordsApi.MOLE, patient, new JSONObject().put("uuid", uuid).put("tag", tag)
                .put("body_site", site).put("body_site_main", site).put("x", 420).put("y", 300).put("facing", 0)
                .put("mole_type", Mole.TYPE_MOLE).put("creation_date", "2024-03-05T10:00:00Z"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until no sync is running and the list shows the text. */
    static void settle(Activity activity, String text) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        View list = activity.findViewById(R.id.listView);
        // All three conditions must hold at once: no refresh running, layout finished, and the
        // text present in the list.
        assertTrue("not shown: " + text, AppRunner.settle(() -> !refresh.isRefreshing() && !list.isLayoutRequested()
                && AppRunner.visibleTexts(list).contains(text)));
    }

    static View row(Activity activity, String name) {
        // Walks up from the matching text to the view with id list_item, the row that takes the
        // tap.
        View view = find(activity.findViewById(R.id.listView), name);
        while (view.getId() != R.id.list_item) view = (View) view.getParent();
        return view;
    }

    // Depth-first search in child order. It returns the first view whose text equals the given
    // text exactly, or null if none does.
    static View find(View root, String text) {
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

    /** Pulls the list down to refresh it (the spinner's animation does not run here). */
    static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is a private field of SwipeRefreshLayout, named mListener, so it is
        // read through reflection. setRefreshing(true) first shows the spinner as a real pull
        // would, and the listener then starts the sync.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
