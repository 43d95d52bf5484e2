/*
 * Stand-in for the mobile ad service (not the real SDK): only the members this app calls. No
 * network; ads "load" at once on the main thread and show nothing.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
