/*
 * Receives Firebase Cloud Messaging callbacks. A data message with a title, a body and a local
 * date-time becomes a local notification scheduled through FBNLocalPush. New registration tokens
 * are stored in the default shared preferences with a flag marking them as not yet sent. Failures
 * are caught and logged, so a malformed message is dropped without stopping the service.
 */
package com.galreto.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class FBNFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "acme: FCM";

    private static final String sendTokenURL = "https://marketing.company.example/customers/save_fcm_token.php";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            Map<String, String> data = remoteMessage.getData();

            // Only messages with a data payload are handled; a message without one ends here and
            // nothing is scheduled.
            if (data.size() > 0) {
                handleMessageDataPayload(data);
                return;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNewToken(String s) {
        Log.v(TAG, "New token: " + s);
        try {
            Log.d(TAG, "Refreshed token: " + s);

            saveTokenToPreferences(s);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMessageDataPayload(Map<String, String> data) {
        try {
            String msg_title = data.get("msg_title");
            String msg_body = data.get("msg_body");
            String msg_local_date_time = data.get("msg_local_date_time");
            String local_push_id = data.get("channel_id");
            String url = data.get("url");
            String large_icon_res_name = data.get("large_icon_res_name");
            if (msg_title == null || msg_body == null || msg_local_date_time == null || data == null) {
                Log.e(TAG, "handleMessageDataPayload - invalid data payload");
                return;
            }

            // The pattern has no zone, so the date-time is read in the device's default time zone,
            // as a local time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = format.parse(msg_local_date_time);

            Date now = Calendar.getInstance().getTime();

            // channel_id becomes the push id; a missing or non-numeric value throws, and the catch
            // below drops the message.
            int pushId = Integer.parseInt(local_push_id);

            long diff = startDate.getTime() - now.getTime();

            // Integer division truncates toward zero: a time 150 seconds ahead gives 2 minutes,
            // while one 45 seconds ahead gives 0 and is rejected below along with past times.
            int minutesDiff = (int) (diff / (60 * 1000));

            if (minutesDiff > 0) {
                // Initialize runs here because the service can start before the activity has set
                // up FBNLocalPush; it receives the application context, so any activity stored
                // earlier is kept.
                FBNLocalPush.Initialize(this.getApplicationContext());
                FBNLocalPush.ShedulePushOpenUrl(msg_title, msg_body, minutesDiff, pushId, url, large_icon_res_name);
            } else {
                Log.d(TAG, "handleMessageDataPayload wrong datetime");
            }

        } catch (Exception e) {
            Log.d(TAG, "handleMessageDataPayload error");
            e.printStackTrace();
        }
        Log.d(TAG, "handleMessageDataPayload done");
    }


    private void saveTokenToPreferences(String s) {
        Log.d(TAG, "save token to preference");

        SharedPreferences mSPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag is set to "yes" on every new token to mark it as not yet sent; both values go
        // to the default preferences, which FBNLocalPush also uses.
        mSPref.edit().putString("fbn_fcm_token", s).apply();
        mSPref.edit().putString("fbn_fcm_token_need_send", "yes").apply();
    }
}
