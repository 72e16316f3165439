// Engine stand-in (the C++ engine is not in this repo): test scope only.
package com.galreto.engine.standin;

import com.galreto.notifications.FBNLocalPush;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FBNLocalPush.class, isInAndroidSdk = false)
public class ShadowFBNLocalPush {
    @Implementation
    public static void onPermissionResult(int result) {
        EngineCalls.record("onPermissionResult", result);
    }
}
