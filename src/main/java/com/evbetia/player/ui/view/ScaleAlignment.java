package com.evbetia.player.ui.view;

/**
 * Where content that keeps its aspect ratio is placed along one axis, or FIT_XY to stretch it.
 */
public enum ScaleAlignment {
    FIT_CENTER,
    FIT_START,
    FIT_END,
    FIT_XY;

    /**
     * Parses a fit mode: an enum name or start, center, end, xy (any case). Anything else, null
     * included, gives FIT_CENTER.
     */
    public static ScaleAlignment getAlign(String value) {
        if (value == null) {
            return FIT_CENTER;
        }
        String v = value.trim().toUpperCase(java.util.Locale.ROOT);
        if (!v.startsWith("FIT_")) {
            v = "FIT_" + v;
        }
        for (ScaleAlignment align : values()) {
            if (align.name().equals(v)) {
                return align;
            }
        }
        return FIT_CENTER;
    }

    /**
     * Horizontal display alignment: left, center, right, or a fit mode as in getAlign.
     */
    public static ScaleAlignment getAlignH(String value) {
        if ("left".equalsIgnoreCase(value)) {
            return FIT_START;
        }
        if ("right".equalsIgnoreCase(value)) {
            return FIT_END;
        }
        return getAlign(value);
    }

    /**
     * Vertical display alignment: top, center, bottom, or a fit mode as in getAlign.
     */
    public static ScaleAlignment getAlignV(String value) {
        if ("top".equalsIgnoreCase(value)) {
            return FIT_START;
        }
        if ("bottom".equalsIgnoreCase(value)) {
            return FIT_END;
        }
        return getAlign(value);
    }
}
