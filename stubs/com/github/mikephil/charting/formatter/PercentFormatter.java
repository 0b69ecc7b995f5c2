/*
 * Stand-in for MPAndroidChart 2.x, which is not served here: writes a value as a percentage with
 * one decimal, e.g. 42.25 as "42.3 %".
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class PercentFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
