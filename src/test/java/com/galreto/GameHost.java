package com.galreto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.facebook.ads.AudienceNetworkAds;
import com.galreto.engine.standin.EngineCalls;
import com.galreto.lt3.f2p.MainActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.games.PlayGames;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.ump.UserMessagingPlatform;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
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
        setStatic("com.galreto.android_billing_v3.FBNBillingClient", "_instance", null);
        setStatic("com.galreto.assetdelivery.FBNAssetDelivery", "INSTANCE", null);
        setStatic("com.galreto.cloud.FbnSnapshotManager", "INSTANCE", null);
        setStatic("com.galreto.notifications.FBNLocalPush", "m_context", null);
        setStatic("com.galreto.videoads.FbnVideoAds", "_rewardedAd", null);
        setStatic("com.galreto.videoads.FbnVideoAds", "_consentInformation", null);
        for (String flag : new String[]{"isMobileAdsInitializeCalled", "isMobileAdsInitialized", "isMobileAdInLoad", "isMobileAdLoaded"}) {
            ((AtomicBoolean) getStatic("com.galreto.videoads.FbnVideoAds", flag)).set(false);
        }
        ((Map<?, ?>) get(getStatic("com.galreto.cloud.SnapshotCoordinator", "INSTANCE"), "openSnapshots")).clear();
        set(getStatic("com.galreto.soundlib.fbnAndroidSounds", "Instanse"), "fam", null);
    }

    public static Object getStatic(String className, String name) {
        return get(null, className, name);
    }

    public static Object get(Object target, String name) {
        return get(target, target.getClass().getName(), name);
    }

    private static Object get(Object target, String className, String name) {
        try {
            return field(className, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(String className, String name, Object value) {
        set(null, className, name, value);
    }

    public static void set(Object target, String name, Object value) {
        set(target, target.getClass().getName(), name, value);
    }

    private static void set(Object target, String className, String name, Object value) {
        try {
            field(className, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
