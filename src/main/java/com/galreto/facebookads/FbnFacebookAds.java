/*
 * Starts Audience Network for a single placement id using the application context; the result
 * arrives through the init listener, which only logs whether it succeeded.
 */
package com.galreto.facebookads;

import android.app.Activity;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

import java.util.Collections;

public class FbnFacebookAds {
    private static final String TAG = "five-bn:FacebookAds";

    public static void initialize(Activity activity, String placementId) {
        AudienceNetworkAds.buildInitSettings(activity.getApplicationContext())
                .withPlacementIds(Collections.singletonList(placementId))
                .withInitListener(result -> Log.i(TAG, "Audience Network initialized: " + result.isSuccess()))
                .initialize();
    }
}
