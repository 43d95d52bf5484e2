/*
 * Wraps one InterstitialAd from the Google Mobile Ads SDK. The constructor creates it, sets its
 * unit ID according to AppConstants.debug and attaches a listener that only logs events. Callers
 * load it with loadAd, check isLoaded and then call show. Closing the ad triggers no reload here,
 * so another loadAd is needed before the next show.
 */
package com.module.callrecorder.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.module.callrecorder.config.AppConstants;

public class InterstitialAdManager {
    private Context context;
    private InterstitialAd interstitialAd;

    public InterstitialAdManager(Context context) {
        this.context = context;

        interstitialAd = new InterstitialAd(context);
        // The ad unit ID used depends on AppConstants.debug.
        if (AppConstants.debug) {
            interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        } else {
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppUtils.logDebug("[ADMOB][INTERSTITIAL][onAdLoaded]");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                AppUtils.logDebug("[ADMOB][INTERSTITIAL][onAdFailedToLoad] " + i);
            }

            @Override
            public void onAdOpened() {
                AppUtils.logDebug("[ADMOB][INTERSTITIAL][onAdOpened]");
            }

            @Override
            public void onAdLeftApplication() {
                AppUtils.logDebug("[ADMOB][INTERSTITIAL][onAdLeftApplication]");
            }

            @Override
            public void onAdClosed() {
                AppUtils.logDebug("[ADMOB][INTERSTITIAL][onAdClosed]");
            }
        });
    }

    public void loadAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Returns false until an ad has finished loading.
     */
    public boolean isLoaded() {
        if (interstitialAd != null) {
            return interstitialAd.isLoaded();
        }
        return false;
    }

    public void show() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }
}
