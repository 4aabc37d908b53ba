package com.evbetia.player.model.graphics;

import com.evbetia.player.ui.graphics.Rect;

/**
 * Color and geometry helpers shared by the views.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /**
     * ARGB value of an RGB color with an opacity between 0 and 1; alpha bits already in color are
     * kept (OR-ed).
     */
    public static int getColorValue(int color, float opacity) {
        return color | (int) (opacity * 255) << 24;
    }

    /**
     * Black or white, whichever reads better on the given background (by its luminance).
     */
    public static int getTextColorForBg(int bgColor) {
        int r = (bgColor >> 16) & 0xFF;
        int g = (bgColor >> 8) & 0xFF;
        int b = bgColor & 0xFF;
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
        return luminance > 150 ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * Largest rectangle of the given width/height ratio that fits in width x height, centered.
     */
    public static Rect fitRect(int width, int height, float ratio) {
        int fitWidth = width;
        int fitHeight = Math.round(width / ratio);
        if (fitHeight > height) {
            fitHeight = height;
            fitWidth = Math.round(height * ratio);
        }
        int left = (width - fitWidth) / 2;
        int top = (height - fitHeight) / 2;
        return new Rect(left, top, left + fitWidth, top + fitHeight);
    }
}
