/*
 * Immutable pairing of a drawing column's x coordinate with its lead values.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * One drawing column of a report: its x position and the 12 lead values (I, II, III, aVR, aVL,
 * aVF, V1..V6), all in pixels.
 */
public class EffectivePointData {
    private final float x;
    private final float[] leadValues;

    /**
     * Keeps the caller's array reference rather than a copy, so later changes to that array show
     * through getLeadValues.
     */
    public EffectivePointData(float x, float[] leadValues) {
        this.x = x;
        this.leadValues = leadValues;
    }

    public float getX() {
        return x;
    }

    public float[] getLeadValues() {
        return leadValues;
    }
}
