// Engine stand-in (the C++ engine is not in this repo): test scope only.
package com.galreto.engine.standin;

import com.galreto.cloud.FbnCloud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only records each call in EngineCalls; the engine is never reached.
 */
@Implements(value = FbnCloud.class, isInAndroidSdk = false)
public class ShadowFbnCloud {
    @Implementation
    public static void onSignOut(int status) {
        EngineCalls.record("onSignOut", status);
    }

    @Implementation
    public static void onSignIn(int status) {
        EngineCalls.record("onSignIn", status);
    }

    @Implementation
    public static void onUploadState(int status, int reason) {
        EngineCalls.record("onUploadState", status, reason);
    }

    @Implementation
    public static void onDownloadState(int status, int reason) {
        EngineCalls.record("onDownloadState", status, reason);
    }
}
