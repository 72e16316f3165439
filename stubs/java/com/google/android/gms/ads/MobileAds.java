// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served on Maven Central): called members only.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * The SDK's start: completes on the main looper. Ads load only once it has completed.
 */
public class MobileAds {
    private static boolean initialized;
    private static int initializeCalls;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializeCalls++;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(new InitializationStatus());
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** How often the SDK was asked to start. */
    public static int initializeCalls() {
        return initializeCalls;
    }

    public static void reset() {
        initialized = false;
        initializeCalls = 0;
    }
}
