/*
 * Shows an interstitial ad after a set number of calls, keeping the call counters in
 * SharedPreferences through Utils so they survive restarts. Each of click and exitClick increments
 * its own counter. When the counter hits its threshold, the method resets it to 0, builds and
 * loads a new ad, and shows it from the listener once loading finishes. Both paths share the
 * interstitialAd field, so a later load replaces the earlier ad object.
 */
package com.dravatro.datamonitor.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dravatro.datamonitor.R;

public class Interstitial {

    /**
     * Replaced on every threshold hit and stays null until the first one.
     */
    InterstitialAd interstitialAd;
    Context context;

    public Interstitial(Context c) {
        context = c;
    }

    public void click() {
        int click = Utils.getIntFromUserDefaults(context, Constant.APP_CLICK);
        Debug.e("CLICK_APP", "" + click);
        click = click + 1;
        Utils.saveIntToUserDefaults(context, Constant.APP_CLICK, click);
        // The threshold is 15: a stored count of 14 becomes 15 here, is reset to 0, and this call
        // loads an ad. Calls 1 to 14 only count.
        if (click == 15) {
            Utils.saveIntToUserDefaults(context, Constant.APP_CLICK, 0);
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.id_ad_interstitial));
            AdRequest adRequest = new AdRequest.Builder().build();

            // Load ads into Interstitial Ads
            interstitialAd.loadAd(adRequest);

            // The ad is shown only after loading completes, because displayInterstitial checks
            // isLoaded.
            interstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    displayInterstitial();
                }
            });
        }
    }

    public void exitClick() {
        int click = Utils.getIntFromUserDefaults(context, Constant.APP_EXIT_CLICK);
        click = click + 1;
        Utils.saveIntToUserDefaults(context, Constant.APP_EXIT_CLICK, click);
        // The exit counter fires on every third call, using the same count-reset-load sequence as
        // click.
        if (click == 3) {
            Utils.saveIntToUserDefaults(context, Constant.APP_EXIT_CLICK, 0);
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getResources().getString(R.string.id_ad_interstitial));
            AdRequest adRequest = new AdRequest.Builder().build();

            // Load ads into Interstitial Ads
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    displayInterstitial();
                }
            });
        }
    }

    public void displayInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }


}
