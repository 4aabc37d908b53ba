/*
 * Holds one piece of horizontal text with its paint and builds its layout only when initLayout is
 * first called, caching width and baseline. clear drops the text and layout so the block can take
 * new text and be laid out again.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextRenderBlock {
    private boolean layoutInitialized = false;
    private Layout blockLayout;
    private TextPaint blockPaint;
    private int layoutBaseline;
    private float blockWidth;
    private CharSequence blockText;

    /**
     * Position among the current blocks, assigned when SliceGeneratorH allocates them.
     */
    private int blockIndex;

    public Layout getLayout() {
        return blockLayout;
    }

    public void clear() {
        blockLayout = null;
        blockText = null;
        layoutInitialized = false;
    }

    public void setText(CharSequence text, TextPaint paint) {
        blockText = text;
        blockPaint = paint;
    }

    public void initLayout() {
        if (!layoutInitialized) {
            // The layout width is this width rounded up, so the text is not wrapped for lack of
            // width; the unrounded width is what the generators use for offsets.
            blockWidth = StaticLayout.getDesiredWidth(blockText, blockPaint);
            blockLayout = new StaticLayout(blockText, blockPaint, (int) Math.ceil(blockWidth), null, 1, 0, false);
            layoutBaseline = blockLayout.getLineBaseline(0);
            layoutInitialized = true;
        }
    }

    public CharSequence getBlockText() {
        return blockText;
    }

    public Layout getBlockLayout() {
        return blockLayout;
    }

    public int getLayoutBaseline() {
        return layoutBaseline;
    }

    public float getBlockWidth() {
        return blockWidth;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public boolean isLayoutInitialized() {
        return layoutInitialized;
    }

    public TextPaint getBlockPaint() {
        return blockPaint;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }
}
