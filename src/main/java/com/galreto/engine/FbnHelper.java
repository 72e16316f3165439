package com.galreto.engine;

import android.app.Activity;

/**
 * Holds the game's activity for the Java helpers and tells where the engine's resource paths
 * start: the APK's path, so "<root>/assets/x" names asset x.
 */
public class FbnHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getResourcesLocationDir() {
        return sActivity.getPackageResourcePath();
    }
}
