/*
 * Helpers that turn Gravity flags into alignment values and offsets for placing a rectangle inside
 * a view.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.view.Gravity;

final class ScaledLayoutAlign {

    public static final int SCALED_LAYOUT_GRAVITY = Gravity.TOP | Gravity.LEFT;

    public static final int VERTICAL_GRAVITY_SHIFT = 4;
    public static final int LAYOUT_DIRECTION = 0;

    public ScaledLayoutAlign() {}

    public static float offset(float viewSize, float subtitleRectSize, int align) {
        switch (align) {
            case Gravity.RIGHT:
                // Example: offset(100, 40, RIGHT) gives 60 and CENTER_HORIZONTAL gives 30; any
                // other value, LEFT included, gives 0.
                return viewSize - subtitleRectSize;
            case Gravity.CENTER_HORIZONTAL:
                return (viewSize - subtitleRectSize) / 2;
            default:
                return 0;
        }
    }

    public static int verticalAlignment(int gravity) {
        // Moves the vertical bits down by four, so Gravity.BOTTOM (0x50) gives 5.
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) >> VERTICAL_GRAVITY_SHIFT;
    }

    public static int horizontalAlignment(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, LAYOUT_DIRECTION) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
