/*
 * Boots MainActivity through Robolectric with the package's own launcher intent, resetting library
 * doubles and app singletons first. Time moves only when a test runs the main looper: idle(millis)
 * advances looper time and runs every task that falls due, while idle() runs only what is already
 * due. onEngineThread lets a call that waits on the main thread run on a second thread while the
 * test thread keeps the looper turning.
 */
package com.galreto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.facebook.ads.AudienceNetworkAds;
import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.assetdelivery.FBNAssetDelivery;
import com.galreto.cloud.FbnSnapshotManager;
import com.galreto.cloud.SnapshotCoordinator;
import com.galreto.engine.standin.EngineCalls;
import com.galreto.lt3.f2p.MainActivity;
import com.galreto.notifications.FBNLocalPush;
import com.galreto.soundlib.fbnAndroidSounds;
import com.galreto.videoads.FbnVideoAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.games.PlayGames;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.ump.UserMessagingPlatform;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the game as the Android host does, after clearing what an earlier test left in the
 * process: the app's singletons and the stand-ins' state.
 */
public final class GameHost {

    private GameHost() {
    }

    public static ActivityController<MainActivity> launch() {
        reset();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // create, start and resume run in that order, the lifecycle a launched activity goes
        // through before a test touches it.
        return Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume();
    }

    /** Launches and lets billing setup and the consent update finish; the engine calls after that are recorded. */
    public static MainActivity start() {
        MainActivity activity = launch().get();
        idle(1100);
        EngineCalls.clear();
        return activity;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs call on a thread of its own, as the engine does, while this thread runs the main looper. */
    public static <T> T onEngineThread(java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        Thread engine = new Thread(task, "engine");
        engine.start();
        // Loops until the engine thread ends, advancing the looper 10 ms per turn so work it posts
        // to the main thread can run; without this a call waiting on the UI thread would never
        // return. task.get then rethrows any exception from the call wrapped in
        // ExecutionException.
        while (engine.isAlive()) {
            idle(10);
            Thread.sleep(1);
        }
        return task.get();
    }

    public static void reset() {
        EngineCalls.clear();
        PlayStore.reset();
        AssetPackManagerFactory.reset();
        PlayGames.reset();
        MobileAds.reset();
        UserMessagingPlatform.reset();
        AudienceNetworkAds.reset();
        // Singletons in private static fields are set back to null by name through reflection, so
        // the next getInstance builds a fresh one; a renamed field makes this throw.
        ReflectionHelpers.setStaticField(FBNBillingClient.class, "_instance", null);
        ReflectionHelpers.setStaticField(FBNAssetDelivery.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(FbnSnapshotManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(FBNLocalPush.class, "m_context", null);
        ReflectionHelpers.setStaticField(FbnVideoAds.class, "_rewardedAd", null);
        ReflectionHelpers.setStaticField(FbnVideoAds.class, "_consentInformation", null);
        // The ad flags are reset in place with set(false), keeping the existing AtomicBoolean
        // objects.
        for (String flag : new String[]{"isMobileAdsInitializeCalled", "isMobileAdsInitialized", "isMobileAdInLoad", "isMobileAdLoaded"}) {
            ReflectionHelpers.<AtomicBoolean>getStaticField(FbnVideoAds.class, flag).set(false);
        }
        // The coordinator is one static instance, so its open-name map is emptied in place instead
        // of being replaced.
        ReflectionHelpers.<Map<?, ?>>getField(SnapshotCoordinator.getInstance(), "openSnapshots").clear();
        // Clears the fam field of the sound singleton's Instance while keeping the instance
        // itself.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(fbnAndroidSounds.class, "Instance"), "fam", null);
    }
}
