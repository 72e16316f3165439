/*
 * Initialises Firebase from the activity's application context and logs whether initializeApp
 * returned an app instance.
 */
package com.galreto.engine.google;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FbnFirebase {
    private static final String TAG = "five-bn:Firebase";

    public static void Init(Activity activity) {
        FirebaseApp app = FirebaseApp.initializeApp(activity.getApplicationContext());
        Log.i(TAG, "Firebase initialized: " + (app != null));
    }
}
