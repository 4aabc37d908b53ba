/*
 * Solid-colour fill descriptor that holds an int color and a float alpha and reports the type
 * SolidColor. Its toString appends the base class's string so that logs show the inherited fields
 * as well.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidFillData extends GraphicsData implements IFillData, Cloneable {
    public static final String TYPE = "SolidColor";

    @Expose
    public int color;
    @Expose
    public float alpha = 1;

    public SolidFillData(int c) {
        color = c;
    }

    public SolidFillData(int c, float a) {
        color = c;
        alpha = a;
    }

    @Override
    public String toString() {
        return "SolidFillData{" +
                "color=" + color +
                ", alpha=" + alpha +
                ", " + super.toString() +
                '}';
    }

    @Override
    public String getObjectType() {
        return TYPE;
    }
}
