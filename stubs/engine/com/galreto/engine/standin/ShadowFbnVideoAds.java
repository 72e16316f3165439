// Engine stand-in (the C++ engine is not in this repo): test scope only.
package com.galreto.engine.standin;

import com.galreto.videoads.FbnVideoAds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records each call in EngineCalls rather than reaching the engine; any reaction comes only from
 * EngineCalls.onCall.
 */
@Implements(value = FbnVideoAds.class, isInAndroidSdk = false)
public class ShadowFbnVideoAds {
    @Implementation
    public static void onGDPRStatusChanged() {
        EngineCalls.record("onGDPRStatusChanged");
    }

    @Implementation
    public static void onAdMobAdRequestComplete(int nTimeElapsed, String sMessage) {
        EngineCalls.record("onAdMobAdRequestComplete", nTimeElapsed, sMessage);
    }

    @Implementation
    public static void onRewardAdMob(int reward) {
        EngineCalls.record("onRewardAdMob", reward);
    }

    @Implementation
    public static void onLoadAdMobRewarded() {
        EngineCalls.record("onLoadAdMobRewarded");
    }

    @Implementation
    public static void onLoadAdMobInterstitial() {
        EngineCalls.record("onLoadAdMobInterstitial");
    }

    @Implementation
    public static void onClosedAdMobInterstitial() {
        EngineCalls.record("onClosedAdMobInterstitial");
    }

    @Implementation
    public static void onInitializedAdMob() {
        EngineCalls.record("onInitializedAdMob");
    }
}
