/*
 * Stand-in for MPAndroidChart 2.x, which is not served here: the easing names an animation takes.
 * This stand-in shows a chart at once, so the easing only names what the caller asked for.
 */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
