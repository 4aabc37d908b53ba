/*
 * Holds one slice of rolling text and draws it onto a Canvas, either as one Layout or as a row of
 * TextRenderBlock layouts lined up on a shared baseline. Code elsewhere in this package fills the
 * package-level fields, and the public API mostly reads them. The exceptions are prepared, data
 * and suspend, which are volatile so that each thread sees their latest values. clear() resets an
 * instance for reuse, and the copy constructor duplicates another slice's values.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;

import java.util.List;

public class TextSlice {
    int sliceIndex;
    PointF scale;
    int textStart;
    int textEnd;
    float textOffsetX = 0f;
    float textOffsetY = 0f;
    int totalBaseline = 0;
    int nextTextStart;
    float nextTextOffset;
    int contentPixelBoundary;
    boolean isEmpty;
    boolean isFirstContent;
    boolean isLastContent;

    Layout layout;
    List<TextRenderBlock> renderBlocks = null;
    List<Float> renderBlockOffsets = null;

    volatile boolean prepared = false;
    volatile boolean suspended = false;

    volatile int data;

    Paint testPaint = new Paint();

    public TextSlice() {
        testPaint.setColor(Color.BLACK);
    }

    /**
     * Copies field values only, so the copy shares the same PointF, Layout and render block lists
     * as the source, and changing one of those objects affects both slices.
     */
    public TextSlice(TextSlice copy) {
        testPaint.setColor(Color.BLACK);
        sliceIndex = copy.sliceIndex;
        scale = copy.scale;
        textStart = copy.textStart;
        textEnd = copy.textEnd;
        textOffsetX = copy.textOffsetX;
        textOffsetY = copy.textOffsetY;
        totalBaseline = copy.totalBaseline;

        layout = copy.layout;

        nextTextStart = copy.nextTextStart;
        nextTextOffset = copy.nextTextOffset;
        isEmpty = copy.isEmpty;
        isFirstContent = copy.isFirstContent;
        isLastContent = copy.isLastContent;
        contentPixelBoundary = copy.contentPixelBoundary;

        renderBlocks = copy.renderBlocks;
        renderBlockOffsets = copy.renderBlockOffsets;

        prepared = copy.prepared;
        suspended = copy.suspended;

        data = copy.data;
    }

    public void clear() {
        sliceIndex = 0;
        scale = null;
        textStart = 0;
        textEnd = 0;
        textOffsetX = 0;

        layout = null;

        nextTextStart = 0;
        nextTextOffset = 0;
        isEmpty = false;
        isFirstContent = false;
        isLastContent = false;
        contentPixelBoundary = 0;

        renderBlocks = null;
        renderBlockOffsets = null;

        prepared = false;
        suspended = false;

        data = 0;
    }

    /**
     * Nothing is drawn while the slice is suspended or empty. The scale and translations applied
     * here stay on the canvas after this returns, so callers that draw more afterwards must save
     * and restore the canvas around this call. scale must be non-null whenever something is drawn.
     */
    public void draw(Canvas canvas) {
        if (!suspended && !isEmpty()) {

            if (renderBlocks == null) {
                if (layout != null) {
                    canvas.scale(scale.x, scale.y);
                    canvas.translate(textOffsetX, textOffsetY);

                    layout.draw(canvas);
                }
            } else if (!isEmpty()) {

                // In the block path textOffsetX is not applied; each block's horizontal position
                // comes from the renderBlockOffsets entry at the same index, so that list needs at
                // least as many entries as renderBlocks.
                canvas.scale(scale.x, scale.y);

                canvas.translate(0,textOffsetY);
                for (int i = 0; i < renderBlocks.size(); i++) {
                    TextRenderBlock renderBlock = renderBlocks.get(i);
                    float renderBlockOffsetX = renderBlockOffsets.get(i);
                    // Moves each block down so its baseline lands on totalBaseline; for example,
                    // totalBaseline 40 and a block baseline of 30 give an offset of 10.
                    float renderBlockOffsetY = totalBaseline - renderBlock.getLayoutBaseline();

                    canvas.translate(renderBlockOffsetX, renderBlockOffsetY);
                    renderBlock.getLayout().draw(canvas);
                    // Undoing the translation keeps each block's offset relative to the slice
                    // origin instead of letting offsets add up across blocks.
                    canvas.translate(-renderBlockOffsetX, -renderBlockOffsetY);
                }
            }
        }
    }

    public int getSliceIndex() {
        return sliceIndex;
    }

    public PointF getScale() {
        return scale;
    }

    public int getTextStart() {
        return textStart;
    }

    public int getTextEnd() {
        return textEnd;
    }

    public float getTextOffsetX() {
        return textOffsetX;
    }

    public float getTextOffsetY() {
        return textOffsetY;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public int getNextTextStart() {
        return nextTextStart;
    }

    public float getNextTextOffset() {
        return nextTextOffset;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    /**
     * Suspension is one-way, and only clear() sets suspended back to false.
     */
    public void suspend() {
        this.suspended = true;
    }

    public boolean isLastContent() {
        return isLastContent;
    }

    public boolean isFirstContent() {
        return isFirstContent;
    }

    public int getContentPixelBoundary() {
        return contentPixelBoundary;
    }

}
