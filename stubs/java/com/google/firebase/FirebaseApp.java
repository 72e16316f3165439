// Stand-in for Firebase (com.google.firebase, not served on Maven Central): called members only.
package com.google.firebase;

import android.content.Context;

/**
 * The default app of the process, made once.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
