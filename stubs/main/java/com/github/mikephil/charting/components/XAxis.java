/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry we reach): a small replacement,
 * written from this app's calls, of the members the app uses.
 */
package com.github.mikephil.charting.components;

/**
 * The x axis: its labels are the chart data's x values.
 */
public class XAxis extends ComponentBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private int spaceBetweenLabels = 4;

    /**
     * Ignored, as are the next three; MPAndroidChart keeps these settings.
     */
    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }

    public void resetLabelsToSkip() {
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /**
     * Space between two drawn labels, in characters.
     */
    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    public void setSpaceBetweenLabels(int spaceCharacters) {
        this.spaceBetweenLabels = spaceCharacters;
    }
}
