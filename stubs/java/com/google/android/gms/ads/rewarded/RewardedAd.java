// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not served on Maven Central): called members only.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * A rewarded ad: loads for a non-empty unit id once the SDK has started; showing it runs shown,
 * reward earned and dismissed in turn on the main looper. It can be shown once.
 */
public class RewardedAd {
    private static int rewardAmount = 10;

    private final RewardItem reward;
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd(int amount) {
        reward = new RewardItem(amount);
    }

    /** The reward that ads loaded from now on give. */
    public static void setRewardAmount(int amount) {
        rewardAmount = amount;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        post(() -> {
            if (!MobileAds.isInitialized()) {
                loadCallback.onAdFailedToLoad(new LoadAdError("The Mobile Ads SDK has not been initialized yet."));
            } else if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError("Invalid request: the ad unit ID is empty or missing."));
            } else {
                loadCallback.onAdLoaded(new RewardedAd(rewardAmount));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        post(() -> {
            if (shown) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown."));
                return;
            }
            shown = true;
            if (callback != null) callback.onAdShowedFullScreenContent();
            listener.onUserEarnedReward(reward);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
