/*
 * Tests FbnVideoAds under Robolectric: each test starts from a launched game and asserts what the
 * engine is told, read from EngineCalls, along with counters on MobileAds and
 * UserMessagingPlatform. The tests fix an order. Initializing alone starts nothing, and the SDK
 * starts once, after consent is obtained. A rewarded ad then loads, and the next one loads after
 * each show. The engine is paid only when a held ad is shown, and the loading state reports each
 * stage as a number.
 */
package com.galreto.videoads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galreto.GameHost;
import com.galreto.engine.standin.EngineCalls;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    /**
     * A well-formed ad unit ID; the refused-load test passes an empty one instead to get an error.
     */
    private static final String UNIT = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Filled by the engine reaction as callbacks arrive; JUnit makes a new test instance for each
     * test, so it starts empty every time.
     */
    private final List<String> seenByEngine = new ArrayList<>();

    @Before
    public void startGame() {
        GameHost.launch();
        // Runs the main looper's queued work, so each test starts with the launch's
        // onGDPRStatusChanged already recorded.
        GameHost.idle();
    }

    /**
     * The recorded call names, oldest first, as one string such as "[onGDPRStatusChanged]", so a
     * whole sequence is checked in one assert.
     */
    private static String names() {
        List<String> names = new ArrayList<>();
        for (EngineCalls.Call call : EngineCalls.all()) names.add(call.name);
        return names.toString();
    }

    /**
     * Initializing and then asking for the consent form, with the looper run, leaves the SDK
     * started and one rewarded ad loaded.
     */
    private static void consented() {
        FbnVideoAds.initialize(UNIT, "");
        FbnVideoAds.showConsentForm();
        GameHost.idle();
    }

    @Test
    public void consentStartsTheSdkThenRewardedAdsLoadAndPayInTurn() {
        assertEquals("[onGDPRStatusChanged]", names());
        assertTrue(FbnVideoAds.isGDPREnabled());
        FbnVideoAds.initialize(UNIT, "");
        GameHost.idle();
        // Initializing without consent must not start the SDK, and nothing loads yet, so the state
        // stays 0.
        assertEquals(0, MobileAds.initializeCalls());
        assertEquals(0, FbnVideoAds.getLoadingState());

        // The engine reads the loading state when told that an ad loaded.
        EngineCalls.onCall(call -> {
            // The reaction runs inside the callback, so it sees the state mid-load: 1 here,
            // against 0 before, 2 once loaded and 3 after a refusal.
            if (call.name.equals("onLoadAdMobRewarded")) seenByEngine.add("loading state " + FbnVideoAds.getLoadingState());
            if (call.name.equals("onRewardAdMob")) seenByEngine.add("reward " + FbnVideoAds.getRewardAmount());
        });
        // False until consent is obtained; the same call returns true once the looper has run.
        assertFalse(FbnVideoAds.showConsentForm());
        GameHost.idle();
        assertEquals("[onGDPRStatusChanged, onInitializedAdMob, onLoadAdMobRewarded, onAdMobAdRequestComplete]", names());
        assertEquals(0, EngineCalls.of("onAdMobAdRequestComplete").get(0).args[0]);
        assertEquals("Success", EngineCalls.of("onAdMobAdRequestComplete").get(0).args[1]);
        assertEquals(2, FbnVideoAds.getLoadingState());
        assertTrue(FbnVideoAds.showConsentForm());

        // The held ad was loaded before this and still pays 10; 25 applies to the ad loaded after
        // this show, which the second show pays.
        RewardedAd.setRewardAmount(25);
        FbnVideoAds.showRewardedAd();
        GameHost.idle();
        assertEquals("onRewardAdMob(10)", EngineCalls.of("onRewardAdMob").get(0).toString());
        assertEquals(10, FbnVideoAds.getRewardAmount());
        // One load after consent plus one after the first show.
        assertEquals(2, EngineCalls.of("onLoadAdMobRewarded").size());

        FbnVideoAds.showRewardedAd();
        GameHost.idle();
        assertEquals("onRewardAdMob(25)", EngineCalls.of("onRewardAdMob").get(1).toString());
        // Each load reports state 1 and each reward its amount: the consent load, then reward 10,
        // reload, reward 25, reload.
        assertEquals("[loading state 1, reward 10, loading state 1, reward 25, loading state 1]", seenByEngine.toString());
        // Two shows and two reloads still start the SDK only once.
        assertEquals(1, MobileAds.initializeCalls());
    }

    @Test
    public void showingWithNoAdLoadedTellsTheEngineNothing() {
        FbnVideoAds.initialize(UNIT, "");
        FbnVideoAds.showRewardedAd();
        GameHost.idle();
        // Without consent no ad is held, so showing adds no call after the launch's.
        assertEquals("[onGDPRStatusChanged]", names());
    }

    @Test
    public void refusedLoadReportsTheMessageCutTo32Characters() {
        FbnVideoAds.initialize("", "");
        FbnVideoAds.showConsentForm();
        GameHost.idle();
        String message = (String) EngineCalls.of("onAdMobAdRequestComplete").get(0).args[1];
        // The SDK's error text cut to exactly 32 characters, its trailing space included.
        assertEquals("Invalid request: the ad unit ID ", message);
        assertEquals(3, FbnVideoAds.getLoadingState());

        // No ad held: the privacy options form loads one once it is dismissed.
        FbnVideoAds.initialize(UNIT, "");
        // A new valid unit with no ad held: dismissing the privacy form loads one, and the state
        // reaches 2.
        FbnVideoAds.showPrivacyOptionsForm();
        GameHost.idle();
        assertEquals(1, EngineCalls.of("onLoadAdMobRewarded").size());
        assertEquals(2, FbnVideoAds.getLoadingState());
    }

    @Test
    public void sdkStartsOnceHoweverConsentArrives() {
        // A first launch: the engine initializes before the consent update is back.
        GameHost.launch();
        // Initializing before the relaunch's consent update has been handled must not start the
        // SDK.
        FbnVideoAds.initialize(UNIT, "");
        GameHost.idle();
        assertEquals(0, MobileAds.initializeCalls());

        consented();
        FbnVideoAds.initialize(UNIT, "");
        FbnVideoAds.showPrivacyOptionsForm();
        GameHost.idle();
        // Consent, a second initialize and the privacy form together start the SDK once and tell
        // the engine once.
        assertEquals(1, MobileAds.initializeCalls());
        assertEquals(1, EngineCalls.of("onInitializedAdMob").size());
    }

    @Test
    public void adThatFailsToShowIsReplacedByTheNextLoad() {
        consented();
        // The held ad can no longer be shown.
        ReflectionHelpers.<RewardedAd>getStaticField(FbnVideoAds.class, "_rewardedAd").show(null, item -> { });
        GameHost.idle();
        FbnVideoAds.showRewardedAd();
        GameHost.idle();
        assertEquals(0, EngineCalls.of("onRewardAdMob").size());
        assertEquals(2, EngineCalls.of("onLoadAdMobRewarded").size());
        assertEquals(2, FbnVideoAds.getLoadingState());
    }

    @Test
    public void privacyOptionsFormLoadsNothingWhileAnAdIsHeldAndResetDropsConsent() {
        consented();
        FbnVideoAds.showRewardedAd();
        GameHost.idle();
        int loads = EngineCalls.of("onLoadAdMobRewarded").size();
        FbnVideoAds.showPrivacyOptionsForm();
        GameHost.idle();
        // The consent form from consented() plus this privacy options form.
        assertEquals(2, UserMessagingPlatform.formsShown());
        assertEquals(loads, EngineCalls.of("onLoadAdMobRewarded").size());

        // After the reset, consent has to be given again, so the form call is back to returning
        // false.
        FbnVideoAds.resetGDPR();
        assertFalse(FbnVideoAds.showConsentForm());
    }
}
