/*
 * Tests local notifications. FBNLocalPush schedules each push as an elapsed-realtime wakeup alarm
 * whose PendingIntent carries the push ID, and NotificationPublisher posts the notification when
 * that alarm fires. The Firebase messaging service turns data messages into the same kind of
 * alarm. Every test starts the activity and initializes FBNLocalPush with it. Helpers look up an
 * alarm by the ID in its intent and fire it. Clearing pushes, the notification permission request
 * and storing a new messaging token are covered too.
 */
package com.galreto.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galreto.GameHost;
import com.galreto.engine.standin.EngineCalls;
import com.galreto.lt3.f2p.MainActivity;
import com.galreto.lt3.f2p.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Push delays are given in minutes, so 30 becomes 1,800,000 ms.
     */
    private static final long MINUTE = 60000;

    private MainActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame() {
        activity = GameHost.start();
        FBNLocalPush.Initialize(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Matches each scheduled alarm by the push ID in its saved intent. The default of -1 keeps
     * alarms without that extra from matching, and null means no alarm has that ID.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationPublisher.NOTIFICATION_ID, -1) == id) return alarm;
        }
        return null;
    }

    /**
     * Fires the alarm, idles so the publisher runs, and returns the notification posted under the
     * same ID as the push, or null if none was posted.
     */
    private Notification fire(int id) {
        alarms.fireAlarm(alarm(id));
        GameHost.idle();
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void scheduledPushIsPostedWhenItsAlarmFires() {
        FBNLocalPush.ShedulePush("Energy full", "Come back and play", 30, 7);
        FBNLocalPush.ShedulePushOpenUrl("News", "Read the news", 45, 8, "https://example.com/news", "cover");
        ScheduledAlarm alarm = alarm(7);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // A delay of 30 gives a trigger time of now plus 1,800,000 ms. The exact match depends on
        // the emulated clock not moving between scheduling and the check.
        assertEquals(SystemClock.elapsedRealtime() + 30 * MINUTE, alarm.triggerAtTime);

        Notification posted = fire(7);
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", posted.extras.getString(Notification.EXTRA_TEXT));
        // The notification uses the app logo on the "galreto" channel, which is created along the
        // way, and tapping it opens MainActivity.
        assertEquals(R.drawable.fbn_logo, posted.getSmallIcon().getResId());
        assertEquals("galreto", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("galreto"));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // A process started for the alarm alone has not initialised FBNLocalPush.
        ReflectionHelpers.setStaticField(FBNLocalPush.class, "m_context", null);
        // With the static context cleared, alarm 8 still posts a notification, and its tap intent
        // views the stored URL.
        Notification withUrl = fire(8);
        Intent open = shadowOf(withUrl.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/news", open.getDataString());

        FBNLocalPush.ClearAll();
        // ClearAll removes every posted notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void clearByIdCancelsOnlyThatAlarm() {
        FBNLocalPush.ShedulePush("A", "a", 30, 7);
        FBNLocalPush.ShedulePush("B", "b", 60, 8);
        FBNLocalPush.ClearById(7);
        assertNull(alarm(7));
        assertNotNull(alarm(8));
        // Each scheduled push is also kept in the default preferences under "localpush" plus its
        // ID. ClearById removes both the alarm and the entry for that one ID.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.contains("localpush7"));
        assertTrue(prefs.contains("localpush8"));
    }

    @Test
    public void permissionIsRequestedUntilARefusalIsStored() {
        // A data push initializes again with the application context.
        FBNLocalPush.Initialize(activity.getApplicationContext());
        // Permission is not granted at first, so the dialog asks for POST_NOTIFICATIONS with
        // request code 8585.
        assertFalse(FBNLocalPush.isNotificationsGranted());
        ShadowActivity shadow = shadowOf(activity);
        FBNLocalPush.ShowPermissionDialog();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(8585, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // A grant and then a denial reach the engine in order as 1 and 2.
        activity.onRequestPermissionsResult(8585, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(8585, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[onPermissionResult(1), onPermissionResult(2)]", EngineCalls.all().toString());
        FBNLocalPush.ShowPermissionDialog();
        // Once a refusal is stored, no new request is made, so the last request is still the same
        // object.
        assertSame(request, shadow.getLastRequestedPermission());

        // isNotificationsGranted follows the real permission state, so granting it through the
        // shadow application turns it true even after the refusal.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(FBNLocalPush.isNotificationsGranted());
    }

    /**
     * Builds a data-only message whose time is now plus aheadMillis, in local "yyyy-MM-dd
     * HH:mm:ss" format. The channel_id becomes the notification ID, and the body is optional.
     */
    private static RemoteMessage message(long aheadMillis, boolean withBody) {
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + aheadMillis));
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender")
                .addData("msg_title", "Sale").addData("msg_local_date_time", when).addData("channel_id", "42")
                .addData("url", "https://example.com/sale").addData("large_icon_res_name", "cover");
        if (withBody) builder.addData("msg_body", "Half price today");
        return builder.build();
    }

    @Test
    public void pushMessageSchedulesWholeMinutesAheadAndNewTokenIsStored() {
        FBNFirebaseMessagingService service = Robolectric.buildService(FBNFirebaseMessagingService.class).create().get();
        // A push 30 s ahead is zero whole minutes away and schedules nothing. A push 90 minutes
        // ahead without a body schedules nothing either.
        service.onMessageReceived(message(30 * 1000, true));
        service.onMessageReceived(message(90 * MINUTE, false));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A push 90 min 30 s ahead is scheduled 90 whole minutes out, at now plus 5,400,000 ms.
        service.onMessageReceived(message(90 * MINUTE + 30 * 1000, true));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(SystemClock.elapsedRealtime() + 90 * MINUTE, scheduled.get(0).triggerAtTime);
        Intent push = shadowOf(scheduled.get(0).operation).getSavedIntent();
        // The channel_id "42" becomes notification ID 42, and the URL travels in the intent.
        assertEquals(42, push.getIntExtra(NotificationPublisher.NOTIFICATION_ID, -1));
        assertEquals("https://example.com/sale", push.getStringExtra(NotificationPublisher.NOTIFICATION_URL));

        // A new token is written to the default preferences together with its companion entry.
        service.onNewToken("t");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("t", prefs.getString("fbn_fcm_token", null));
        assertEquals("yes", prefs.getString("fbn_fcm_token_need_send", null));
    }
}
