/*
 * Holds the state shared by the vertical generators, which draw the whole multi-line Layout
 * instead of splitting it into blocks. init stores slice size, scale, paint and layout, and takes
 * the total height from the bottom of the last line.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public abstract class SliceGeneratorV implements ISliceGenerator
{
    public volatile boolean terminated = false;
    public int slicePixelSize;
    public PointF scale;
    public TextPaint textPaint;
    public Layout totalLayout;
    public int textTotalHeight;

    /**
     * init with Layout should be called before use
     */
    @Override
    public void init( Layout totalLayout, int pixelSize, PointF scale, TextPaint textPaint )
    {
        terminated = false;
        slicePixelSize = pixelSize;
        this.scale = scale;
        this.textPaint = textPaint;
        this.totalLayout = totalLayout;
        // Bottom of the last line, the full text height in layout units.
        this.textTotalHeight = totalLayout.getLineBottom( totalLayout.getLineCount() - 1 );
    }

}
