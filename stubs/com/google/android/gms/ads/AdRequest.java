/*
 * Stand-in for Google Mobile Ads' AdRequest, which is not served here: an ad request that carries
 * nothing. Every load made with it fails with ERROR_CODE_NO_FILL, told to the listener later on the
 * main looper, as the real SDK answers asynchronously.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    /** Posts the failure of a load; the listener is read when it runs, so one set after loadAd hears it. */
    void reportNoFill(final AdSlot slot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slot.adListener != null) {
                    slot.adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** What an AdView or InterstitialAd holds: the listener that hears how a load went. */
    static class AdSlot {
        AdListener adListener;
    }
}
