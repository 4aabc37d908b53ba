package com.evbetia.player.ui.graphics;

public final class Color {

    private Color() {
    }

    /**
     * Combines an RGB value with an alpha between 0 and 1 into an ARGB int; the alpha byte of rgb is
     * replaced.
     */
    public static int getColor(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | (rgb & 0x00ffffff);
    }
}
