/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry we reach): a small replacement,
 * written from this app's calls, of the members the app uses.
 */
package com.github.mikephil.charting.components;

/**
 * A y axis: its range (NaN when it follows the data) and how many labels it shows.
 */
public class YAxis extends ComponentBase {

    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private boolean startAtZero = true;
    private int labelCount = 6;

    public float getAxisMinValue() {
        return axisMinimum;
    }

    public void setAxisMinValue(float min) {
        this.axisMinimum = min;
    }

    public float getAxisMaxValue() {
        return axisMaximum;
    }

    public void setAxisMaxValue(float max) {
        this.axisMaximum = max;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int count, boolean force) {
        // Ignores force; MPAndroidChart keeps it and caps the count at 25.
        this.labelCount = Math.max(2, count);
    }
}
