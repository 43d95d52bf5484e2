/*
 * Owns one banner AdView and shows it in a given RelativeLayout once an ad loads. If the stored
 * rewarded-video time falls today, the constructor returns early, leaving every field null so that
 * each later method does nothing. Otherwise it builds the view with a smart banner size, a
 * horizontally centered layout and a listener that moves the view into the container on load, and
 * then requests the first ad. The owning screen forwards onResume, onPause and onDestroy so the
 * view follows its lifecycle.
 */
package com.module.callrecorder.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.config.Preferences;

public class BannerAdManager {
    private Context context;
    private RelativeLayout container;
    private AdView adView;
    private RelativeLayout.LayoutParams layoutParams;

    public BannerAdManager(Context context, RelativeLayout container) {
        // if admob reward video showed today, do not show
        if (DateUtils.isToday(Preferences.getShowAdVideoTime(context))) {
            // The time checked here is the one RewardedAdManager stores when a reward is earned,
            // so an earned reward turns banners off for the rest of that local day.
            return;
        }
        this.context = context;
        this.container = container;

        if (adView == null) {
            adView = new AdView(context);
            if (AppConstants.debug) {
                // The ad unit ID used depends on AppConstants.debug.
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            } else {
                adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            }
            adView.setAdSize(AdSize.SMART_BANNER);

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The view is added only after a successful load and replaces whatever the
                    // container held, so the container stays as it was until an ad arrives. Failed
                    // loads are ignored.
                    if (BannerAdManager.this.container != null) {
                        BannerAdManager.this.container.removeAllViews();
                        BannerAdManager.this.container.addView(adView, layoutParams);
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {

                }
            });
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Empties the container before destroying the view and nulls both fields, so later calls,
     * loadAd included, are no-ops.
     */
    public void onDestroy() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public void loadAd() {
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * GONE collapses the container but leaves the AdView loaded and attached.
     */
    public void hide() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
