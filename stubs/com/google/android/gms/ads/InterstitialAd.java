/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which is not served here: it loads no ad, so it
 * is never loaded and show() has nothing to show; every loadAd reports a failure to its listener
 * later on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private final AdRequest.AdSlot slot = new AdRequest.AdSlot();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // no ad server is asked, so the unit id is not needed
    }

    public void setAdListener(AdListener listener) {
        slot.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        request.reportNoFill(slot);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
