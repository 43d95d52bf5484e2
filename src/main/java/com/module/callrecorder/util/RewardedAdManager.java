/*
 * Wraps the rewarded video ad from the Google Mobile Ads SDK and records when the user earns a
 * reward. onRewarded stores the current time through Preferences.setShowAdVideoTime, and
 * BannerAdManager reads that time to skip banners for the rest of the day. After an ad closes, a
 * new one is requested only if no reward was earned today. Callers forward onResume, onPause and
 * onDestroy, and otherwise call loadAd, isLoaded and show in that order.
 */
package com.module.callrecorder.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.config.Preferences;

public class RewardedAdManager {
    private Context context;
    private RewardedVideoAd rewardedVideoAd;

    public RewardedAdManager(Context context) {
        this.context = context;
        // getRewardedVideoAdInstance returns one instance shared by the process, so setting the
        // listener here replaces any listener set by another RewardedAdManager.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.context);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                AppUtils.logDebug("[ADMOB][onRewarded]");
                // Stored as milliseconds since the epoch. DateUtils.isToday compares this value
                // against the device's current local day.
                Preferences.setShowAdVideoTime(RewardedAdManager.this.context, System.currentTimeMillis());
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                AppUtils.logDebug("[ADMOB][onRewardedVideoAdLoaded]");

            }

            @Override
            public void onRewardedVideoAdOpened() {
                AppUtils.logDebug("[ADMOB][onRewardedVideoAdOpened]");

            }

            @Override
            public void onRewardedVideoStarted() {
                AppUtils.logDebug("[ADMOB][onRewardedVideoStarted]");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                AppUtils.logDebug("[ADMOB][onRewardedVideoAdClosed]");

                // Load ad again
                if (!DateUtils.isToday(Preferences.getShowAdVideoTime(RewardedAdManager.this.context))) {
                    // The ad unit ID used depends on AppConstants.debug, the same choice made in
                    // loadAd below.
                    if (AppConstants.debug) {
                        rewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build());
                    } else {
                        rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
                    }
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                AppUtils.logDebug("[ADMOB][onRewardedVideoAdLeftApplication]");

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                AppUtils.logDebug("[ADMOB][onRewardedVideoAdFailedToLoad] " + i);

            }

            @Override
            public void onRewardedVideoCompleted() {
                AppUtils.logDebug("[ADMOB][onRewardedVideoCompleted]");

            }
        });
    }

    public void onResume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
        }
    }

    public void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
    }

    /**
     * After destroy the field is null, so every later call is a no-op and isLoaded returns false.
     */
    public void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
            rewardedVideoAd = null;
        }
    }

    public void loadAd() {
        if (rewardedVideoAd != null) {
            if (AppConstants.debug) {
                rewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build());
            } else {
                rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
            }
        }
    }

    public boolean isLoaded() {
        if (rewardedVideoAd != null) {
            return rewardedVideoAd.isLoaded();
        }
        return false;
    }

    public void show() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.show();
        }
    }
}
