package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

/**
 * Produces one slice of rolling text at a time; call init before generate.
 */
public interface ISliceGenerator {
    void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint);

    /**
     * Fills the given slice with content starting at the given position and offset.
     */
    void generate(TextSlice slice, int startPos, float startOffset);

    /**
     * Sets a stop flag that init clears again; horizontal generators check it before each block.
     */
    void setTerminated();
}
