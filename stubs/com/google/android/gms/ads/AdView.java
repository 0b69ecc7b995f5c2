/*
 * Stand-in for Google Mobile Ads' banner AdView, which is not served here: an empty view that
 * loads no ad; every loadAd reports a failure to its listener later on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final AdRequest.AdSlot slot = new AdRequest.AdSlot();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        slot.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        request.reportNoFill(slot);
    }
}
