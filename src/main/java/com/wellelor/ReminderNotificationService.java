/*
 * Handles boot work enqueued by ReminderNotification, always under one fixed job id. When the
 * intent carries that class name as a true boolean extra, every active reminder's alarm is
 * scheduled again; other intents are ignored.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class ReminderNotificationService extends JobIntentService {
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ReminderNotificationService.class, 917842972, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent.hasExtra(ReminderNotification.class.getName()) && intent.getExtras().getBoolean(ReminderNotification.class.getName(), false)) {
            ReminderNotification.addNotification(this);
        }
    }

}
