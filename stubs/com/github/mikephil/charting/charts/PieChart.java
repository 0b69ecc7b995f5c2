/*
 * Stand-in for MPAndroidChart 2.x's PieChart, which is not served here. It draws the data it is
 * given: one slice per entry in the data set's colours (a highlighted slice moved out by the
 * selection shift), the transparent circle and the hole with the centre text, each slice's value
 * through the data's formatter, the legend below on the left and the description. An animation
 * shows the chart at once, and it takes no touch gestures.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieChart extends View {

    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Entry> highlighted = new ArrayList<>();
    private PieData data;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private boolean drawSliceText = true;
    private boolean drawCenterText = true;
    private String description = "";
    private String centerText = "";
    private int centerTextColor = Color.BLACK;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    /** Left, top, right and bottom, in dp. */
    private float[] extraOffsets = new float[4];

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are written as their share of the sum of all entries, in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        // no touch gestures in this stand-in
    }

    public void setCenterText(String text) {
        centerText = text;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        // no touch gestures in this stand-in
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        // no touch gestures in this stand-in
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Highlights these entries; null highlights none. */
    public void highlightValues(Entry[] entries) {
        highlighted.clear();
        if (entries != null) {
            highlighted.addAll(Arrays.asList(entries));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        PieDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getEntries();
        float total = 0;
        for (Entry entry : entries) {
            total += entry.getVal();
        }

        float left = extraOffsets[0] * density;
        float top = extraOffsets[1] * density;
        float right = getWidth() - extraOffsets[2] * density;
        float bottom = getHeight() - extraOffsets[3] * density;
        bottom -= drawLegend(canvas, left, right, bottom, density);

        paint.setTextAlign(Paint.Align.RIGHT);
        if (!description.isEmpty()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(10 * density);
            canvas.drawText(description, right, bottom, paint);
        }

        float shift = dataSet.getSelectionShift() * density;
        float radius = Math.max(0, Math.min(right - left, bottom - top) / 2f - shift);
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = total > 0 ? entries.get(i).getVal() / total * 360f : 0;
            double mid = Math.toRadians(angle + sweep / 2f);
            float out = highlighted.contains(entries.get(i)) ? shift : 0;
            float dx = (float) Math.cos(mid) * out;
            float dy = (float) Math.sin(mid) * out;
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(new RectF(cx - radius + dx, cy - radius + dy, cx + radius + dx, cy + radius + dy), angle, sweep, true, paint);
            angle += sweep;
        }

        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }

        // values (and labels) halfway between the hole and the edge
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(data.getValueTextSize() * density);
        float textRadius = drawHole ? radius * (1f + holeRadius / 100f) / 2f : radius * 0.6f;
        angle = rotationAngle;
        for (Entry entry : entries) {
            float sweep = total > 0 ? entry.getVal() / total * 360f : 0;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(mid) * textRadius;
            float y = cy + (float) Math.sin(mid) * textRadius;
            float value = usePercentValues && total > 0 ? entry.getVal() / total * 100f : entry.getVal();
            paint.setColor(data.getValueTextColor());
            canvas.drawText(data.getValueFormatter().getFormattedValue(value), x, y, paint);
            if (drawSliceText) {
                canvas.drawText(label(entry), x, y + paint.getTextSize(), paint);
            }
            angle += sweep;
        }

        if (drawCenterText) {
            paint.setColor(centerTextColor);
            paint.setTextSize(14 * density);
            canvas.drawText(centerText, cx, cy + paint.getTextSize() / 3f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws a colour box and the label of each entry in rows ending at bottom, starting a new row
     * where word wrap is on and a label would pass right; returns the height taken.
     */
    private float drawLegend(Canvas canvas, float left, float right, float bottom, float density) {
        List<Entry> entries = data.getDataSet().getEntries();
        float lineHeight = 18 * density;
        float box = 10 * density;
        paint.setTextSize(12 * density);
        float[] xs = new float[entries.size()];
        int[] rows = new int[entries.size()];
        float x = left;
        int row = 0;
        for (int i = 0; i < entries.size(); i++) {
            float width = box + 4 * density + paint.measureText(label(entries.get(i))) + 12 * density;
            if (legend.isWordWrapEnabled() && x > left && x + width > right) {
                x = left;
                row++;
            }
            xs[i] = x;
            rows[i] = row;
            x += width;
        }
        float top = bottom - (row + 1) * lineHeight;
        for (int i = 0; i < entries.size(); i++) {
            float y = top + rows[i] * lineHeight;
            paint.setColor(data.getDataSet().getColor(i));
            canvas.drawRect(xs[i], y + (lineHeight - box) / 2f, xs[i] + box, y + (lineHeight + box) / 2f, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(label(entries.get(i)), xs[i] + box + 4 * density, y + lineHeight * 0.7f, paint);
        }
        return (row + 1) * lineHeight;
    }

    private String label(Entry entry) {
        return data.getXVals().get(entry.getXIndex());
    }
}
