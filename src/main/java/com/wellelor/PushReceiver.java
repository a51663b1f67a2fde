package com.wellelor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.parse.ParsePush;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Receives the push messages the push service delivers (the broadcast
 * {@link ParsePush#ACTION_PUSH_RECEIVE}, the push's data as JSON in {@link ParsePush#KEY_PUSH_DATA})
 * and hands them on as an intent whose extras are the push's keys: push_data (JSON text),
 * plan_usage, alert...
 * <ul>
 * <li>a push whose push_data names something to fetch (pull_entity) or a clinic (account_id, or
 * the action new_clinic) is synced in the background by {@link SyncPushService};</li>
 * <li>any other push goes to {@link PushNotificationActivity#showNotification} at once while the
 * app is in front; otherwise a notification is posted whose tap opens the app (LoginActivity, which
 * hands the extras on to the first screen after sign-in, which shows it).</li>
 * </ul>
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra(ParsePush.KEY_PUSH_DATA);
        if (data == null) {
            return;
        }
        Intent push = new Intent();
        JSONObject pushData = null;
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Boolean) {
                    push.putExtra(key, (Boolean) value);
                } else {
                    push.putExtra(key, String.valueOf(value));
                }
            }
            String text = push.getStringExtra(context.getString(R.string.push_data));
            if (text != null) {
                pushData = new JSONObject(text);
            }
        } catch (JSONException e) {
            ParseUtils.log(context, e, getClass(), "push not readable: " + e.getMessage(), -1, "",
                    ParseUtils.ActionType.read, SyncEntity.Type.OTHER, data, "");
            return;
        }

        if (pushData != null && (pushData.has(context.getString(R.string.pull_entity))
                || pushData.has(context.getString(R.string.account_id))
                || context.getString(R.string.new_clinic).equals(pushData.optString(context.getString(R.string.action))))) {
            SyncPushService.enqueueWork(context, push);
        } else if (BaseActivity.isRunningInForeground()) {
            PushNotificationActivity.showNotification(context, push);
        } else {
            notify(context, push);
        }
    }

    /**
     * Posts the push as a notification; tapping it opens the app with the push's extras.
     */
    private static void notify(Context context, Intent push) {
        String text = push.getStringExtra(context.getString(R.string.alert));
        if (text == null || text.isEmpty()) {
            return;
        }
        String channel = context.getString(R.string.notification_channel_push);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channel,
                    context.getString(R.string.notification_channel_push_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(context, LoginActivity.class);
        open.putExtras(push);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        PendingIntent pending = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
