/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry we reach): a small replacement,
 * written from this app's calls, of the members the app uses.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What axes and the legend share: shown or not, text colour and size, offset.
 */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    protected float textSize = 10f;
    protected float xOffset = 5f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }
}
