package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gradient fill: color stops (color, alpha, ratio between 0 and 1) and a rotation in degrees.
 */
public abstract class GradientBaseData extends GraphicsData implements IFillData {

    public static class GradientEntry {
        @Expose
        public int color;
        @Expose
        public float alpha = 1;
        @Expose
        public Float ratio;
    }

    @Expose
    public float rotation;

    @Expose
    public List<GradientEntry> entries;

    /**
     * ARGB colors of the stops.
     */
    public int[] getColors() {
        int size = entries != null ? entries.size() : 0;
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            GradientEntry entry = entries.get(i);
            colors[i] = GraphicsUtil.getColorValue(entry.color & 0xFFFFFF, entry.alpha);
        }
        return colors;
    }

    /**
     * Positions of the stops, or null (evenly spread) when a stop has none.
     */
    public float[] getRatios() {
        int size = entries != null ? entries.size() : 0;
        float[] ratios = new float[size];
        for (int i = 0; i < size; i++) {
            Float ratio = entries.get(i).ratio;
            if (ratio == null) {
                return null;
            }
            ratios[i] = ratio;
        }
        return ratios;
    }

    @Override
    public String toString() {
        return "GradientData{rotation=" + rotation + ", entries=" + (entries != null ? entries.size() : 0) + ", " + super.toString() + '}';
    }
}
