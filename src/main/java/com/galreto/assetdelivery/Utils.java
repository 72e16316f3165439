/*
 * Shows a long toast with the message, posting it to the UI thread so a caller on any thread can
 * use it.
 */
package com.galreto.assetdelivery;

import android.app.Activity;
import android.widget.Toast;

public class Utils {
    public static void showToast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
