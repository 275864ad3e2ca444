/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry we reach): a small replacement,
 * written from this app's calls, of the members the app uses.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * A line chart: every data set is drawn as a line in its colour between the left axis's minimum
 * and maximum, over the x values; below it the x labels, the legend and the description. Without
 * data it shows the no-data text. A tap picks the nearest entry and tells the listener.
 */
public class LineChart extends View {

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private String description = "Description";
    private int descriptionColor = Color.BLACK;
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    private boolean highlightEnabled = true;
    private OnChartValueSelectedListener listener;
    private final Paint paint = new Paint();
    private float yMin;
    private float yMax;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * The durations are ignored and only a redraw is asked for; MPAndroidChart animates the lines
     * in over the given times.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        this.descriptionColor = color;
    }

    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    /**
     * Does nothing here, unlike MPAndroidChart, where this turns dragging of the chart on or off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    /**
     * Does nothing here; in MPAndroidChart this turns scaling of the chart on or off.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Does nothing here; in MPAndroidChart this turns pinch zoom on or off.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /**
     * Does nothing here; in MPAndroidChart this turns drawing of the chart's borders on or off.
     */
    public void setDrawBorders(boolean enabled) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    private boolean hasData() {
        return data != null && data.getEntryCount() > 0;
    }

    private float textPx(float sizeDp) {
        return Utils.convertDpToPixel(sizeDp);
    }

    private float left() {
        return textPx(40);
    }

    private float right() {
        return getWidth() - (axisRight.isEnabled() ? textPx(40) : textPx(10));
    }

    private float top() {
        return textPx(10);
    }

    private float bottom() {
        return getHeight() - textPx(45);
    }

    /**
     * The left axis's range, or the data's where the axis follows the data; computed once per draw
     * or tap.
     */
    private void computeRange() {
        yMin = axisLeft.getAxisMinValue();
        yMax = axisLeft.getAxisMaxValue();
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                dataMin = Math.min(dataMin, e.getVal());
                dataMax = Math.max(dataMax, e.getVal());
            }
        }
        if (Float.isNaN(yMin)) {
            yMin = axisLeft.isStartAtZeroEnabled() ? Math.min(0, dataMin) : dataMin;
        }
        if (Float.isNaN(yMax)) {
            yMax = dataMax;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
    }

    private float xPx(int xIndex) {
        int count = Math.max(2, data.getXVals().size());
        return left() + (right() - left()) * xIndex / (count - 1);
    }

    private float yPx(float value) {
        return bottom() - (bottom() - top()) * (value - yMin) / (yMax - yMin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        if (!hasData()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(textPx(12));
            paint.setTextAlign(Paint.Align.CENTER);
            drawText(canvas, "No chart data available.", getWidth() / 2f, getHeight() / 2f);
            if (noDataTextDescription != null) {
                drawText(canvas, noDataTextDescription, getWidth() / 2f, getHeight() / 2f + textPx(16));
            }
            return;
        }
        computeRange();
        drawAxes(canvas);
        List<LineDataSet> sets = data.getDataSets();
        for (LineDataSet set : sets) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(textPx(set.getLineWidth()));
            Entry previous = null;
            for (Entry e : set.getYVals()) {
                if (previous != null) {
                    canvas.drawLine(xPx(previous.getXIndex()), yPx(previous.getVal()), xPx(e.getXIndex()), yPx(e.getVal()), paint);
                }
                previous = e;
            }
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                for (Entry e : set.getYVals()) {
                    canvas.drawCircle(xPx(e.getXIndex()), yPx(e.getVal()), textPx(set.getCircleSize()), paint);
                }
            }
        }
        drawLegendAndDescription(canvas, sets);
    }

    private void drawAxes(Canvas canvas) {
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left(), bottom(), right(), bottom(), paint);
        canvas.drawLine(left(), top(), left(), bottom(), paint);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            paint.setColor(axis.getTextColor());
            paint.setTextSize(textPx(axis.getTextSize()));
            paint.setTextAlign(axis == axisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = axis == axisLeft ? left() - textPx(3) : right() + textPx(3);
            int labels = axis.getLabelCount();
            for (int i = 0; i < labels; i++) {
                float value = yMin + (yMax - yMin) * i / (labels - 1);
                drawText(canvas, String.format("%.1f", value), x, yPx(value));
            }
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(textPx(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            List<String> xVals = data.getXVals();
            float step = 0;
            for (String label : xVals) {
                step = Math.max(step, paint.measureText(label + " ") + xAxis.getSpaceBetweenLabels() * paint.measureText(" "));
            }
            float last = -Float.MAX_VALUE;
            for (int i = 0; i < xVals.size(); i++) {
                if (xPx(i) - last >= step) {
                    drawText(canvas, xVals.get(i), xPx(i), bottom() + textPx(12));
                    last = xPx(i);
                }
            }
        }
    }

    private void drawLegendAndDescription(Canvas canvas, List<LineDataSet> sets) {
        if (legend.isEnabled()) {
            paint.setTextSize(textPx(legend.getTextSize()));
            paint.setTextAlign(Paint.Align.LEFT);
            float x = left();
            float y = getHeight() - textPx(18);
            for (LineDataSet set : sets) {
                paint.setColor(set.getColor());
                paint.setStrokeWidth(textPx(2));
                canvas.drawLine(x, y, x + textPx(12), y, paint);
                x += textPx(16);
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                drawText(canvas, label, x, y + textPx(4));
                x += paint.measureText(label) + textPx(10);
            }
        }
        paint.setColor(descriptionColor);
        paint.setTextSize(textPx(9));
        paint.setTextAlign(Paint.Align.RIGHT);
        drawText(canvas, description, getWidth() - textPx(5), getHeight() - textPx(4));
    }

    /**
     * Text is drawn anti-aliased so that minus signs and dashes show; the lines are not.
     */
    private void drawText(Canvas canvas, String text, float x, float y) {
        paint.setAntiAlias(true);
        canvas.drawText(text, x, y, paint);
        paint.setAntiAlias(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            Entry nearest = null;
            int nearestSet = -1;
            double best = Double.MAX_VALUE;
            if (highlightEnabled && hasData()) {
                computeRange();
                List<LineDataSet> sets = data.getDataSets();
                for (int i = 0; i < sets.size(); i++) {
                    for (Entry e : sets.get(i).getYVals()) {
                        double d = Math.hypot(xPx(e.getXIndex()) - event.getX(), yPx(e.getVal()) - event.getY());
                        if (d < best) {
                            best = d;
                            nearest = e;
                            nearestSet = i;
                        }
                    }
                }
            }
            if (nearest == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(nearest, nearestSet, new Highlight(nearest.getXIndex(), nearestSet));
            }
        }
        return true;
    }
}
