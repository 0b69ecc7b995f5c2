package com.dravatro.datamonitor.showtipsview;

import android.app.Activity;
import android.view.View;

/**
 * Builds a ShowTipsView step by step: the view to point at, the texts and the delay before it
 * shows.
 */
public class ShowTipsBuilder {

    private final ShowTipsView showTipsView;

    public ShowTipsBuilder(Activity activity) {
        showTipsView = new ShowTipsView(activity);
    }

    public ShowTipsBuilder setTarget(View target) {
        showTipsView.target = target;
        return this;
    }

    public ShowTipsBuilder setTitle(String title) {
        showTipsView.title = title;
        return this;
    }

    public ShowTipsBuilder setDescription(String description) {
        showTipsView.description = description;
        return this;
    }

    /**
     * Milliseconds between show() and the overlay appearing.
     */
    public ShowTipsBuilder setDelay(int delay) {
        showTipsView.delay = delay;
        return this;
    }

    public ShowTipsView build() {
        return showTipsView;
    }
}
