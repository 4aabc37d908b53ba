/*
 * Solid-colour stroke descriptor with color, weight, alpha, cap and joint names. getFrameWidth
 * turns the float weight into a whole-pixel frame width.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidStrokeData extends GraphicsData implements IStrokeData {
    public static final String TYPE = "SolidColorStroke";

    @Expose
    public int color = 0x000000;
    @Expose
    public float weight;
    @Expose
    public float alpha = 1;
    @Expose
    public String caps;
    @Expose
    public String joints;

    public SolidStrokeData() {
    }

    public SolidStrokeData(int c, float w) {
        color = c;
        weight = w;
    }

    @Override
    public int getFrameWidth() {
        // A zero weight is replaced by 2 and written back to the field, so later reads of weight
        // also see 2. For example, 0 gives 2 and 1.5 rounds to 2.
        if (weight == 0) {
            weight = 2;
        }
        return Math.round(weight);
    }

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
