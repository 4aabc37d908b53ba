/*
 * Holds what the two vertical generators share: the full layout, paint, scale, slice pixel size
 * and the text's total height, taken from the bottom of its last line.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public abstract class SliceGeneratorV implements ISliceGenerator {
    volatile boolean terminated = false;
    TextPaint textPaint;
    Layout totalLayout;
    int textTotalHeight;
    int slicePixelSize;
    PointF scale;

    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        terminated = false;
        this.slicePixelSize = slicePixelSize;
        this.scale = scale;
        this.textPaint = textPaint;
        this.totalLayout = totalLayout;
        textTotalHeight = totalLayout.getLineBottom(totalLayout.getLineCount() - 1);
    }
}
