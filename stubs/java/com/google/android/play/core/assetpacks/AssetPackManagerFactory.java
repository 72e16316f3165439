// Stand-in for Play Asset Delivery (com.google.android.play.core.assetpacks, not served on Maven Central): called members only.
package com.google.android.play.core.assetpacks;

import android.content.Context;

import java.io.File;

/**
 * Hands out the one pack manager of the process. It serves packs from the folder set with
 * setPackSource, one sub-folder a pack.
 */
public final class AssetPackManagerFactory {
    private static LocalAssetPackManager instance;
    static File packSource;
    static boolean waitForWifi;

    private AssetPackManagerFactory() {
    }

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null) instance = new LocalAssetPackManager(context.getApplicationContext());
        return instance;
    }

    public static void setPackSource(File folder) {
        packSource = folder;
    }

    /** Downloads that start while this is true wait for Wi-Fi until the user confirms. */
    public static void setWaitForWifi(boolean wait) {
        waitForWifi = wait;
    }

    /** How often the confirmation dialog was shown. */
    public static int confirmationDialogsShown() {
        return instance == null ? 0 : instance.dialogsShown;
    }

    public static synchronized void reset() {
        instance = null;
        packSource = null;
        waitForWifi = false;
    }
}
