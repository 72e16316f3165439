/*
 * Schedules, builds and cancels local notifications and asks for the notification permission, all
 * through static state set by Initialize. Scheduling records the push id in shared preferences and
 * sets an elapsed-time alarm. The alarm's broadcast goes to NotificationPublisher and carries the
 * title, text, url, icon name and a tap intent as extras. createNotification builds a notification
 * from the same kind of values, ClearById cancels a recorded alarm by id, and ClearAll removes
 * notifications already shown. Until Initialize has run, the methods that check the context do
 * nothing, and the permission dialog also needs an activity.
 */
package com.galreto.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.Map;

public class FBNLocalPush {

    /**
     * Request code that the activity matches in onRequestPermissionsResult to pass the answer to
     * SetPermissionDialogResult.
     */
    public static final int RC_NOTIFICATIONS_PERMISSION = 8585;

    /**
     * Milliseconds per minute; scheduling delays are given in minutes.
     */
    private static int MINUTE = 60000;
    private static Context m_context = null;
    private static SharedPreferences m_sPref;
    private static final String TAG = "acme: fbnLocalPush";
    /**
     * Class of the package's launcher activity, which is opened when a notification without a url
     * is tapped.
     */
    private static Class<?> m_activityClass;
    private static Activity m_activity;
    private static int permissionDialogResult;

    public static void SetActitvity(Activity activity) {
        m_activity = activity;
    }

    /**
     * The argument is cast to Context; a non-Context argument throws before any field is assigned
     * and is caught, leaving the earlier state in place.
     */
    public static void Initialize(Object instance) {
        try {
            m_context = (Context)instance;
            // The activity is kept for the permission dialog, since a data push initializes again
            // with the application context.
            if (instance instanceof Activity) {
                m_activity = (Activity)instance;
            }

            String packageName = m_context.getPackageName();
            // The launch intent resolves to the activity the manifest marks as launcher, so taps
            // on notifications without a url open that activity.
            String name = m_context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
            permissionDialogResult = -1;
            m_activityClass = Class.forName(name);
            if (m_activityClass == null) {
                m_context = null;
            }

            if (m_context != null) {
                // The default shared preferences hold the scheduled push ids and the stored
                // refusal; the methods that read m_sPref depend on this step.
                m_sPref = PreferenceManager.getDefaultSharedPreferences(m_context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static boolean IsInitialized() {
        return m_context != null;
    }

    public static boolean isNotificationsGranted() {
        if (m_context == null) {
            return false;
        }
        // Before Android 13 posting notifications needs no runtime permission, so true is returned
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int value = ActivityCompat.checkSelfPermission(m_context, Manifest.permission.POST_NOTIFICATIONS);
            Log.d(TAG, String.format("permission check = %d", value));
            return value == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Reads from the preferences set up in Initialize and is false until SetPermissionDialogResult
     * stores a refusal.
     */
    private static boolean isUserForbadeNotifications() {
        return m_sPref.getBoolean("notifications_forbidden", false);
    }

    public static void SetPermissionDialogResult(int result) {
        Log.d(TAG, String.format("permission result = %d", result));
        // Only 2, a refusal, is saved, and commit writes it before returning; 1 is only forwarded
        // to native code.
        if (result == 2) {
            m_sPref.edit().putBoolean("notifications_forbidden", true).commit();
        }
        onPermissionResult(result);
    }

    /**
     * Implemented in native code, so the library that provides it must be loaded before a result
     * arrives, or the call throws UnsatisfiedLinkError.
     */
    public static native void onPermissionResult(int result);

    public static void ShowPermissionDialog() {
        if (m_context == null) {
            return;
        }
        // This needs the activity that Initialize or SetActitvity was given. Once a refusal is
        // stored, the dialog is never requested again. The answer arrives in the activity's
        // onRequestPermissionsResult under RC_NOTIFICATIONS_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isUserForbadeNotifications() && m_activity != null) {
            ActivityCompat.requestPermissions(
                m_activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                RC_NOTIFICATIONS_PERMISSION);
        }
    }

    public static void ShedulePush(String title, String text, int delay, int push_id) {
        try {
            doShedulePush(title, text, delay, push_id, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public static void ShedulePushOpenUrl(String title, String text, int delay, int push_id, String url, String large_icon_res_name) {
        try {
            doShedulePush(title, text, delay, push_id, url, large_icon_res_name);
            Log.d(TAG, "ShedulePushOpenUrl notification scheduled");
        } catch (Exception e) {
            Log.e(TAG, "ShedulePushOpenUrl error");
            e.printStackTrace();
        }
    }

    private static void doShedulePush(String title, String text, int delay, int push_id, String url, String large_icon_res_name) {
        if (m_context == null) {
            Log.e(TAG, "ShedulePush error: context is null.");
            return;
        }
        // The key is "localpush" plus the id, for example "localpush7" holding 7; ClearById finds
        // entries by this prefix and compares the stored value.
        String key = "localpush" + push_id;
        SharedPreferences.Editor prefEditor = m_sPref.edit();
        prefEditor.putInt(key, push_id);
        prefEditor.commit();

        Intent mainIntent = createMainIntent(url);

        // Request code 0 is shared, so tap intents that compare equal (the same activity, or the
        // same url) reuse one PendingIntent, updated by FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent notificationIntent = new Intent(m_context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, push_id);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CONTENT, text);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_URL, url);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ICON_LARGE, large_icon_res_name);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_INTENT, pendingIntent);
        // The request code is push_id, so scheduling the same id again yields an equal
        // PendingIntent and the new alarm replaces the earlier one; extras are not part of this
        // match.
        PendingIntent broadcast = PendingIntent.getBroadcast(m_context, push_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Time since boot is used, so changing the wall clock does not move the alarm; a delay of
        // 30 gives 30 × 60000 = 1,800,000 ms from now, and the long cast keeps the product from
        // overflowing int.
        long futureInMillis = SystemClock.elapsedRealtime() + (long) delay * MINUTE;
        AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        // set lets the system deliver the alarm later than the requested time on current Android
        // versions.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, broadcast);
    }

    public static Notification createNotification(String title, String content, String url, String large_icon_res_name) {
        Intent mainIntent = createMainIntent(url);
        PendingIntent contentIntent = PendingIntent.getActivity(m_context,0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int largeIconResID;
        // A name that is not found among the drawables makes getIdentifier return 0; without a
        // name the app's own icon is used.
        if (large_icon_res_name != null) {
            largeIconResID = m_context.getResources().getIdentifier(large_icon_res_name, "drawable", m_context.getPackageName());
        } else {
            largeIconResID = m_context.getApplicationInfo().icon;
        }
        Bitmap bigIcon = BitmapFactory.decodeResource(m_context.getResources(), largeIconResID);
        // The small icon is the drawable named "fbn_logo", looked up by name in this package.
        int notificationIconID = m_context.getResources().getIdentifier("fbn_logo", "drawable", m_context.getPackageName());

        Notification notification;

        Log.d(TAG, "Create notification start===========");

        // On Android 8 and later the "galreto" channel must already exist, or the notification is
        // not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "galreto");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(notificationIconID);
        builder.setLargeIcon(bigIcon);
        builder.setContentIntent(contentIntent);
        builder.setContentInfo("ACME");
        notification = builder.build();

        Log.d(TAG, "Create notification finish===========");

        return notification;
    }

    private static Intent createMainIntent(String url) {
        Intent intent = null;
        // With a url, a tap opens it in whatever app handles ACTION_VIEW; otherwise it opens the
        // launcher activity found in Initialize.
        if (url != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        } else {
            intent = new Intent(m_context, m_activityClass);
        }
        return intent;
    }

    public static void ClearAll() {
        try {
            if (m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
                return;
            }
            Log.i(TAG, "Clearall");
            NotificationManager manager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // cancelAll removes notifications already shown; alarms that are still scheduled
                // stay set and fire later.
                manager.cancelAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void ClearById(int id) {
        try {
            if (m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
                return;
            }
            Log.i(TAG, "Clear by id=" + id);

            // This intent has no extras, yet it still matches the scheduled broadcast, because
            // PendingIntent matching ignores extras and this one has the same component and
            // request code.
            Intent notificationIntent = new Intent(m_context, NotificationPublisher.class);
            AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

            Map<String, ?> allEntries = m_sPref.getAll();
            SharedPreferences.Editor prEditor = m_sPref.edit();
            if (allEntries != null) {
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    // Any key containing "localpush" is treated as a stored push id. Its value is
                    // cast to Integer, so a non-integer value under such a key throws and ends the
                    // loop in the catch.
                    if (entry.getKey().indexOf("localpush") >= 0) {
                        int currId = Integer.class.cast(entry.getValue());
                        if (currId == id) {
                            Log.i(TAG, "Clear id=" + currId);
                            PendingIntent broadcast = PendingIntent.getBroadcast(m_context, currId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            alarmManager.cancel(broadcast);
                            // Cancelling the PendingIntent as well as the alarm also invalidates
                            // it for any other holder.
                            broadcast.cancel();
                            prEditor.remove(entry.getKey());
                        }
                    }
                }
            }
            // Removals queued in the loop are written together in one commit after it.
            prEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
