/*
 * Stand-in for the mobile ad service (not the real SDK): only the members this app calls. No
 * network; ads "load" at once on the main thread and show nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
