/*
 * Turns an alarm broadcast into a posted notification: it makes sure FBNLocalPush has a context,
 * creates the notification channel when missing on Android O and later, builds the notification
 * through FBNLocalPush from the intent's string extras, and posts it under the intent's integer
 * id.
 */
package com.galreto.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives the alarm that FBNLocalPush set and posts the notification under its id. The process
 * may have been started for this alarm alone, so FBNLocalPush is initialised here when needed.
 */
public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys the sending intent must use; a missing string extra reads back as null and a
     * missing id as 0.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_CONTENT = "notification_content";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_URL = "notification_url";
    public static final String NOTIFICATION_ICON_LARGE = "notification_icon_large";
    public static final String NOTIFICATION_INTENT = "notification_intent";

    private static final String CHANNEL_ID = "galreto";
    private static final String TAG = "acme: NotificationPublisher";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FBNLocalPush.IsInitialized()) {
            FBNLocalPush.Initialize(context.getApplicationContext());
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the null check creates the channel on the first alarm
        // and later alarms reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // A missing id becomes 0, and posting with an id already shown replaces that notification
        // instead of adding another.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        Notification notification = FBNLocalPush.createNotification(
                intent.getStringExtra(NOTIFICATION_TITLE),
                intent.getStringExtra(NOTIFICATION_CONTENT),
                intent.getStringExtra(NOTIFICATION_URL),
                intent.getStringExtra(NOTIFICATION_ICON_LARGE));
        Log.d(TAG, "notify id=" + id);
        manager.notify(id, notification);
    }
}
