/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry we reach): a small replacement,
 * written from this app's calls, of the members the app uses.
 */
package com.github.mikephil.charting.components;

/**
 * The legend: one entry per data set, its form drawn in the set's colour beside its label.
 */
public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE, CIRCLE, LINE
    }

    private LegendForm form = LegendForm.SQUARE;

    public LegendForm getForm() {
        return form;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
