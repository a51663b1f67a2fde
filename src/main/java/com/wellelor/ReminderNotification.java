/*
 * Receives both the boot broadcast and each reminder's alarm. On boot it hands work to
 * ReminderNotificationService, which reschedules every active reminder. On an alarm it loads the
 * reminder named by the id extra. For types other than 2 it stores the next fire date and sets a
 * new alarm, then posts a notification that opens LoginActivity. Alarms, PendingIntents and
 * notifications all use the reminder id, which lets deleteNotification rebuild matching ones to
 * cancel them.
 */
package com.wellelor;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.List;

public class ReminderNotification extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Intent serviceIntent = new Intent(context, ReminderNotificationService.class);

            // The service acts only when this class name is present as a true boolean extra.
            serviceIntent.putExtra(ReminderNotification.class.getName(), true);
            ReminderNotificationService.enqueueWork(context, serviceIntent);
        }
        else {
            int id = intent.getIntExtra(context.getString(R.string.id), -1);

            ReminderDatabaseHandler reminderDB = new ReminderDatabaseHandler(context);
            Reminder reminder = reminderDB.getReminder(id);

            if (reminder != null) {
                // Type 2 reminders get no new fire date or alarm here, so each fires once; the
                // notification is still posted.
                if (reminder.getType() != 2) {
                    reminder.setFireDate(Reminder.getFireDate(context, reminder, -1));
                    reminderDB.editReminder(reminder);

                    addNotification(context, reminder);
                }


                Intent resultIntent = new Intent(context, LoginActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                String channel = context.getString(R.string.notification_channel_reminders);
                // Notification channels exist from Android O on; creating a channel whose id
                // already exists does not reset the user's settings for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                            channel, context.getString(R.string.title_category_reminders), NotificationManager.IMPORTANCE_DEFAULT));
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, channel);
                mBuilder.setSmallIcon(R.drawable.push_icon);
                // A positive user id gets the default text. Otherwise a positive mole id gets
                // wound text, and a reminder with neither gets no title or text.
                if (reminder.getUser_id() > 0) {
                    mBuilder.setContentTitle(context.getString(R.string.reminder_title_default));
                    mBuilder.setContentText(context.getString(R.string.reminder_description_default));
                } else if (reminder.getMole_id() > 0) {
                    String title;
                    if (reminder.getType() == 2) {
                        title = context.getString(R.string.reminder_title_followUp);
                    } else {
                        title = context.getString(R.string.reminder_title_moleSpecific);
                    }

                    String description = "";
                    Wound wound = WoundDatabaseHandler.getInstance(context).getMole(reminder.getMole_id());

                    if (wound != null) {
                        // Body site and tag go on two lines; a missing wound leaves the
                        // description empty.
                        description = wound.getBody_site(context) + '\n' + wound.getTag();
                    }

                    mBuilder.setContentTitle(title);
                    mBuilder.setContentText(description);

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    String bigText = title + ":\n" + description;
                    style.bigText(bigText);
                    mBuilder.setStyle(style);

                    // The mole id extra and WoundActivity's parent stack are added only in the
                    // wound branch.
                    resultIntent.putExtra(context.getString(R.string.mole_id), reminder.getMole_id());
                    stackBuilder.addParentStack(WoundActivity.class);
                }

                stackBuilder.addNextIntent(resultIntent);
                // The request code equals the reminder id, so each reminder has its own
                // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                reminder.getId(),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setAutoCancel(true);
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Reusing the reminder id replaces an earlier notification for the same reminder
                // instead of adding another.
                mNotifyMgr.notify(reminder.getId(), mBuilder.build());
            }
        }
	}
	
	
	public static void addNotification(Context context, Reminder reminder) {
        // Deleted reminders and those without a fire date get no alarm. RTC does not wake the
        // device; the alarm is delivered once it is awake.
        if (!reminder.isDeleted() && reminder.getFireDate() != null && reminder.getFireDate().length() > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notIntent = new Intent(context, ReminderNotification.class);
            notIntent.putExtra(context.getString(R.string.id), reminder.getId());


            // deleteNotification builds the same target and request code, and PendingIntent
            // matching ignores extras, so its cancel finds this alarm.
            PendingIntent broadcast = PendingIntent.getBroadcast(
                    context, reminder.getId(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long time = Reminder.getFireDateInMillis(reminder.getFireDate());

            alarmManager.set(AlarmManager.RTC, time, broadcast);
        }
	}
	
	
	public static void addNotification(Context context) {
		ReminderDatabaseHandler reminderDB = new ReminderDatabaseHandler(context);
		List<Reminder> reminderList = reminderDB.getActiveReminderList();
				
		for (Reminder reminder : reminderList) {
			addNotification(context, reminder);
		}
	}
	
	
	public static void deleteNotification(Context context, Reminder reminder) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent notIntent = new Intent(context, ReminderNotification.class);
        notIntent.putExtra(context.getString(R.string.id), reminder.getId());


		PendingIntent broadcast = PendingIntent.getBroadcast(
				context, reminder.getId(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		alarmManager.cancel(broadcast);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(reminder.getId());
	}
	
	
	/**
	 * Only active reminders are cancelled, the same set that addNotification(Context) schedules.
	 */
	public static void deleteNotification(Context context) {
		ReminderDatabaseHandler reminderDB = new ReminderDatabaseHandler(context);
		List<Reminder> reminderList = reminderDB.getActiveReminderList();
				
		for (Reminder reminder : reminderList) {
			deleteNotification(context, reminder);
		}
	}
	
	
	/**
	 * Does nothing unless a positive mole id extra is present; the current wound is then set to a
	 * new Wound holding only that ssid.
	 */
	public static void showNotification(Context context, Intent intent) {
		int mole_id = intent.getIntExtra(context.getString(R.string.mole_id), -1);
		if (mole_id > 0) {
			Intent wounds = new Intent(context, WoundActivity.class);
			Wound wound = new Wound();
			wound.setSsid(mole_id);
			PageChangeClickListener.Current.setWound(context, wound);
			context.startActivity(wounds);
		}
	}
}
