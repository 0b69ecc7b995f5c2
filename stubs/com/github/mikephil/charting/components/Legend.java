/*
 * Stand-in for MPAndroidChart 2.x, which is not served here: the legend a PieChart draws below
 * itself, one colour box and label per slice.
 */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        BELOW_CHART_LEFT
    }

    private boolean wordWrapEnabled;

    public void setPosition(LegendPosition position) {
        // BELOW_CHART_LEFT is the one place this stand-in draws the legend
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}
