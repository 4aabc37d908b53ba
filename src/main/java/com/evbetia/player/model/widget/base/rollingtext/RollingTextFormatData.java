package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.model.widget.base.TextFormatData;

import java.util.Locale;

/**
 * Gson-mapped movement and text format of a rolling text. The direction is the way the text
 * moves ("left", "right", "up", "down"); left when unset.
 */
public class RollingTextFormatData {
    @Expose
    public float speed;
    @Expose
    public String animationType;
    @Expose
    public String direction;
    @Expose
    public TextFormatData textFormat;

    public DirectionType getDirection() {
        if (direction != null) {
            try {
                return DirectionType.valueOf(direction.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // unknown values roll left
            }
        }
        return DirectionType.LEFT;
    }

    public boolean isVertical() {
        DirectionType d = getDirection();
        return d == DirectionType.UP || d == DirectionType.DOWN;
    }

    public boolean isHorizontal() {
        return !isVertical();
    }

    /**
     * Whether the text moves towards growing coordinates (right or down).
     */
    public boolean isPositiveDirection() {
        DirectionType d = getDirection();
        return d == DirectionType.RIGHT || d == DirectionType.DOWN;
    }

    /**
     * Never null.
     */
    public TextFormatData getTextFormat() {
        if (textFormat == null) {
            textFormat = new TextFormatData();
        }
        return textFormat;
    }
}
