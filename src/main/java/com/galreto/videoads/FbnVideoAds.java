/*
 * Connects native code to AdMob rewarded ads behind a Google UMP consent step, keeping all state
 * in static fields. setActivity must come first: it stores the activity and starts a consent-info
 * update that creates _consentInformation, which initialize then reads. The SDK starts once, from
 * whichever of initialize, the consent-update callback or the consent-form callback first finds
 * ads allowed. Its completion loads a rewarded ad, and showing, failing to show or dismissing that
 * ad leads to the next load. Atomic flags record initialization and loading for getLoadingState,
 * and SDK events reach native code through the native methods at the end.
 */
package com.galreto.videoads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FbnVideoAds {

    private final static String TAG = "five-bn:AdMob";

    /**
     * Guards initializeMobileAdsSdk so MobileAds.initialize runs at most once, however many paths
     * reach it.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private static final AtomicBoolean isMobileAdsInitialized = new AtomicBoolean(false);
    /**
     * True from the start of a load until onRequestComplete, and blocks a second load from
     * starting meanwhile.
     */
    private static final AtomicBoolean isMobileAdInLoad = new AtomicBoolean(false);
    /**
     * Set on a successful load and cleared when the ad shows, fails to show, is dismissed or earns
     * its reward.
     */
    private static final AtomicBoolean isMobileAdLoaded = new AtomicBoolean(false);

    /**
     * Holds the one ready ad; while it is non-null, new loads are blocked, so at most one ad is
     * held.
     */
    private static RewardedAd _rewardedAd;
    private static int _rewardAmount;
    public static Activity _activity;
    private static String _rewardedUnitID;
    private static String _interstitialUnitID;

    /**
     * Start time of the running load in milliseconds, read by onRequestComplete.
     */
    private static AtomicLong m_lRequestStartTime = new AtomicLong(0);

    private static ConsentInformation _consentInformation = null;
    /**
     * True only after the latest consent update succeeded; showConsentForm shows nothing without
     * it.
     */
    private static boolean _canShowConsentForm = false;

    public static void initialize(String rewardedUnitID, String interstitialUnitID)
    {
        // A non-null unit ID also tells the consent-update callback that initialize has run.
        _rewardedUnitID = rewardedUnitID;

        _rewardedAd = null;

        _rewardAmount = 0;

        // Requires setActivity to have run first, since _consentInformation is created there.
        if (_consentInformation.canRequestAds())
        {
            Log.d(TAG, "canRequestAds = true");
            initializeMobileAdsSdk();
        }
        else
        {
            Log.d(TAG, "canRequestAds = false");

            // When ads cannot be requested yet but the consent update found privacy options not
            // required, the SDK is started anyway. Otherwise it starts later from the consent
            // update or the showConsentForm callback.
            if (_consentInformation.getPrivacyOptionsRequirementStatus() ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED)
            {
                Log.d(TAG, "GDPR is not enabled for this region");
                initializeMobileAdsSdk();
            }
        }
    }


    private static void loadRewardedAd()
    {
        // Posted to the UI thread, so the checks and flag changes below run there rather than on
        // the caller's thread.
        _activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The load is skipped while an ad is held or loading or before SDK initialization,
                // and a skipped load reports nothing to native code.
                if (_rewardedAd == null && !isMobileAdInLoad.get() && isMobileAdsInitialized.get())
                {
                    isMobileAdInLoad.set(true);
                    // onRequestComplete measures from the start of the load that runs.
                    m_lRequestStartTime.set(System.currentTimeMillis());

                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(_activity, _rewardedUnitID,
                            adRequest, new RewardedAdLoadCallback()
                            {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError)
                                {
                                    Log.e(TAG, loadAdError.getMessage());
                                    _rewardedAd = null;
                                    // A failed load holds no ad and schedules no retry; another
                                    // load begins only on a later loadRewardedAd call, such as
                                    // when the privacy form closes.
                                    onRequestComplete(loadAdError.getMessage());
                                }
                                @Override
                                public void onAdLoaded(RewardedAd rewardedAd)
                                {
                                    _rewardedAd = rewardedAd;
                                    Log.i(TAG, "Rewarded ad is loaded");
                                    // Native code receives onLoadAdMobRewarded before
                                    // onAdMobAdRequestComplete with "Success".
                                    onLoadAdMobRewarded();
                                    onRequestComplete("Success");
                                    isMobileAdLoaded.set(true);
                                }
                            });
                }
            }
        });
    }

    public static void resetGDPR()
    {
        if (_consentInformation != null)
        {
            // Clears the stored consent choice; before setActivity there is nothing to reset and
            // the call just returns.
            _consentInformation.reset();
            Log.w(TAG, "GDPR consent was reset");
        }
    }

    private static void initializeMobileAdsSdk()
    {
        // getAndSet returns the previous value, so only the first caller sees false and proceeds.
        if (isMobileAdsInitializeCalled.getAndSet(true))
        {
            return;
        }

        MobileAds.initialize(_activity, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
                // Получено сообщение о том, что Google Mobile Ads SDK
                // успешно инициализирован.

                Log.i(TAG, "onInitializationComplete: " + initializationStatus.toString());

                // Set before loadRewardedAd, because that method's guard requires it.
                isMobileAdsInitialized.set(true);

                // Сообщить нативному коду об инициализации
                onInitializedAdMob();

                // Начать загрузку объявлений.
                loadRewardedAd();
            }
        });
    }

    /**
     * The order fixes precedence: 0 means not initialized, 1 a load is running, 2 an ad is loaded
     * and not yet shown, and 3 initialized and idle, as after a failed load or a shown ad.
     */
    public static int getLoadingState()
    {
        if (!isMobileAdsInitialized.get())
            return 0;

        if (isMobileAdInLoad.get())
            return 1;

        if (isMobileAdLoaded.get())
            return 2;

        return 3;
    }

    private static void UpdateConsentInformation()
    {
        // Reset so the form cannot be shown until this new update succeeds.
        _canShowConsentForm = false;

        // Параметры настройки отладки для тестирования соглашения.
        ConsentDebugSettings.Builder builder = new ConsentDebugSettings.Builder(_activity);
        try
        {
            // Each non-empty line of gdpr_test.txt in the app's external files directory is added
            // as a hashed test-device ID.
            File file = new File(_activity.getExternalFilesDir(null), "gdpr_test.txt");
            FileInputStream fIs = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fIs);
            BufferedReader bR = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bR.readLine()) != null)
            {
                if(!line.isEmpty())
                    builder = builder.addTestDeviceHashedId(line);
            }
            bR.close();
        }
        catch (IOException e)
        {
            // A missing file raises FileNotFoundException, which is an IOException, so it lands
            // here and the request goes ahead with no test devices.
            Log.w(TAG, "GDPR test devices aren't defined! " +
                                                  "For GDPR consent testing you should add the " +
                                                  "gdpr_test.txt file with list of device's id " +
                                                  "See https://developers.google.com/admob/android/privacy#testing");
            e.printStackTrace();
        }
        // EEA debug geography is requested on every update, alongside whatever test devices were
        // read.
        ConsentDebugSettings debugSettings = builder
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(debugSettings)
                .build();

        // Each call replaces the stored ConsentInformation, which initialize, isGDPREnabled and
        // both form methods read.
        _consentInformation = UserMessagingPlatform.getConsentInformation(_activity);
        _consentInformation.requestConsentInfoUpdate(
                _activity,
                params,
                () -> {
                    // Consent info update succeeded.
                    Log.d(TAG, "Consent info updated");
                    _canShowConsentForm = true;
                    // initialize may have run before this update came back; the SDK starts on
                    // the same terms as there.
                    if (_rewardedUnitID != null && (_consentInformation.canRequestAds() ||
                            _consentInformation.getPrivacyOptionsRequirementStatus() ==
                                    ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED))
                        initializeMobileAdsSdk();
                    // Native code is notified after each successful update, whether or not the SDK
                    // was started.
                    onGDPRStatusChanged();
                },
                (FormError formError) -> {
                    // Consent info update failed.
                    Log.e(TAG, "Request consent error: " +
                            String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                });
    }

    public static boolean isGDPREnabled() {
        if (_consentInformation == null)
            return false;
        // Only REQUIRED counts; NOT_REQUIRED and UNKNOWN both give false.
        return _consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void setActivity(Activity activity)
    {
        _activity = activity;

        // Each call re-runs the consent update, so switching activities also refreshes the consent
        // state.
        UpdateConsentInformation();
    }


    public static void showPrivacyOptionsForm()
    {
        _activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                UserMessagingPlatform.showPrivacyOptionsForm(
                        _activity,
                        new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError formError) {
                                // Runs on dismissal even when the form reports an error;
                                // loadRewardedAd still loads only when no ad is held or loading
                                // and the SDK is initialized.
                                loadRewardedAd();
                            }
                        }
                );
            }
        });
    }

    public static boolean showConsentForm()
    {
        // True means ads can already be requested and no form is needed.
        if (_consentInformation != null && _consentInformation.canRequestAds())
            return true;

        if (_canShowConsentForm)
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Log.d(TAG, "show form");

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            _activity,
                            (FormError formError) -> {
                                // A form error is only logged; the canRequestAds check below still
                                // decides whether the SDK starts.
                                if (formError != null) {
                                    // Consent gathering failed.
                                    Log.e(TAG, "Consent gathering failed: " +
                                            String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                }

                                // Consent has been gathered.
                                if (_consentInformation.canRequestAds()) {
                                    Log.d(TAG, "canRequest = true");

                                    initializeMobileAdsSdk();
                                }
                                else
                                {
                                    Log.d(TAG, "canRequest = false");
                                }
                            }
                    );
                }
            });
        }

        // Also false when a form was scheduled: its outcome arrives later through the SDK start
        // and onInitializedAdMob, not through this value.
        return false;
    }


    public static int getRewardAmount()
    {
        // The amount of the last earned reward; initialize resets it to 0.
        return _rewardAmount;
    }


    public static void showRewardedAd()
    {
        _activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Checked on the UI thread; with no ad ready the call only logs and native code
                // gets no callback.
                if (_rewardedAd == null)
                {
                    Log.d(TAG, "The rewarded ad wasn't ready yet.");
                    return;
                }

                // Attached before show() so every full-screen event of this ad reaches the
                // callback.
                _rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback()
                {
                    @Override
                    public void onAdShowedFullScreenContent()
                    {
                        // Вызывается, когда контент в полноэкранном режиме показывает
                        // показанный полноэкранный контент.
                        Log.d(TAG, "onAdShowedFullScreenContent");

                        // Cleared as soon as the ad appears, so getLoadingState drops from 2 to 3
                        // while the ad is on screen, even though _rewardedAd still blocks new
                        // loads.
                        isMobileAdLoaded.set(false);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError)
                    {
                        // Вызывается, когда AdMob не может отобразить полноэкранный контент.
                        Log.d(TAG, "onAdFailedToShowFullScreenContent");

                        isMobileAdLoaded.set(false);

                        // The ad that failed to show is dropped and the next one loads, as after a
                        // dismissal.
                        _rewardedAd = null;
                        loadRewardedAd();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        // Вызывается, когда AdMob закрывает полноэкранный контент.
                        // Установите для объекта полноэкранного контента значение null,
                        // чтобы убедиться, что дополнительные взаимодействия с ним невозможны.

                        _rewardedAd = null;

                        isMobileAdLoaded.set(false);
                        Log.d(TAG, "onAdDismissedFullScreenContent");

                        // Начать загрузку следующего видео
                        loadRewardedAd();
                    }
                });
                _rewardedAd.show(_activity, new OnUserEarnedRewardListener()
                {
                    @Override
                    public void onUserEarnedReward(RewardItem item)
                    {
                        Log.d(TAG, "The user earned the reward.");
                        // Stored for getRewardAmount, then passed to native code.
                        _rewardAmount = item.getAmount();

                        isMobileAdLoaded.set(false);

                        onRewardAdMob(_rewardAmount);
                    }
                });
            }
        });
    }


    private static void onRequestComplete(String resultMessage)
    {
        // Clears the in-load flag before native code is told. It then reports the elapsed time in
        // whole seconds, truncated (2999 ms gives 2), with at most the first 32 characters of the
        // message; "Success" has 7 and passes unchanged.
        isMobileAdInLoad.set(false);
        // Измерьте время загрузки видео
        long nElapsedTime = System.currentTimeMillis() - m_lRequestStartTime.get();

        // Передать результат в нативный код
        onAdMobAdRequestComplete((int)(nElapsedTime / 1000), resultMessage.length() > 32 ? resultMessage.substring(0, 32) : resultMessage);
    }


    private static void showInterstitialAd()
    {
        _activity.runOnUiThread(new Runnable() {
            public void run()
            {
            }
        });
    }

    /**
     * Each of these needs a native implementation bound before its first call, or the call throws
     * UnsatisfiedLinkError.
     */
    public static native void onGDPRStatusChanged();
    public static native void onAdMobAdRequestComplete(int nTimeElapsed, String sMessage);
    public static native void onRewardAdMob(int reward);
    public static native void onLoadAdMobRewarded();
    public static native void onLoadAdMobInterstitial();
    public static native void onClosedAdMobInterstitial();
    public static native void onInitializedAdMob();
}
