/*
 * Checks what launching the game activity sets up and tears down. The billing client connects only
 * after a setup delay, the engine receives the GDPR status once, the ad network gets its placement
 * ID from resources, and destroying the activity closes billing so a later purchase marks the
 * service failed. A separate test checks that a denied storage permission shows a toast.
 */
package com.galreto.lt3.f2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.facebook.ads.AudienceNetworkAds;
import com.galreto.GameHost;
import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.engine.standin.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Checks whether any log line under the billing tag starts with the given text. The match is
     * by prefix, so the rest of the line may vary.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("five-bn:Billing").stream().anyMatch(l -> l.msg.startsWith(message));
    }

    @Test
    public void startConnectsBillingAfterTheSetupDelayAndReachesTheEngine() {
        ActivityController<MainActivity> game = GameHost.launch();
        MainActivity activity = game.get();

        // Before setup has finished a purchase is dropped and asks for a reconnect.
        FBNBillingClient.startPurchase("gems_100");
        assertFalse(logged("LaunchBillingFlow: Start launching UI"));

        // Advancing 1100 ms passes the setup delay, so the second purchase reaches the billing UI.
        GameHost.idle(1100);
        FBNBillingClient.startPurchase("gems_100");
        assertTrue(logged("LaunchBillingFlow: Start launching UI"));

        assertEquals(1, EngineCalls.of("onGDPRStatusChanged").size());
        // The placement list must hold exactly the one ID from the app's string resource.
        assertEquals(Collections.singletonList(activity.getString(R.string.facebookAds_id)), AudienceNetworkAds.getPlacementIds());

        game.pause().stop().destroy();
        // Destroying the activity closes the billing connection, and the purchase made after it
        // leaves the client marked as failed.
        assertTrue(logged("BillingClient can only be used once -- closing connection"));
        FBNBillingClient.startPurchase("gems_100");
        assertTrue(FBNBillingClient.getInstance().isBillingServiceFailed());
    }

    @Test
    public void deniedStoragePermissionShowsAToast() {
        MainActivity activity = GameHost.start();
        // Request code 111 is the code the activity answers with a toast when storage permission
        // is denied.
        activity.onRequestPermissionsResult(111, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        GameHost.idle();
        assertEquals("Please provide the Permission for app to work", ShadowToast.getTextOfLatestToast());
    }
}
