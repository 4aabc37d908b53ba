/*
 * Holds the layout state for one slice of rolling text and paints it onto a Canvas. A slice is
 * drawn in one of two ways: from a single Layout shifted by textOffsetX and textOffsetY, or from a
 * list of TextRenderBlock pieces placed at per-block x offsets on a shared baseline. The copy
 * constructor and clear() copy or reset the same fields, so a slice object can be duplicated or
 * reused. suspend() and the volatile flags let another thread stop drawing or mark the slice as
 * ready.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;

import java.util.List;

public class TextSlice {

    /**
     * Volatile so that writes made on one thread are seen by a thread that calls draw, isPrepared
     * or getData, without any other locking.
     */
    public volatile boolean prepared;
    public volatile boolean suspended;

    public volatile int data;

    public int sliceIndex;
    public PointF scale;
    public int textStart, textEnd;

    public float textOffsetX;
    public float textOffsetY;
    public int totalBaseline;

    /**
     * When non-null, draw uses these blocks instead of layout. renderBlockOffsets gives the x
     * position for the block at the same index, so it needs at least as many entries.
     */
    public List<TextRenderBlock> renderBlocks;
    public List<Float> renderBlockOffsets;

    public Layout layout;

    public int nextTextStart;
    public float nextTextOffset;
    public boolean isEmpty;
    public boolean isFirstContent;
    public boolean isLastContent;
    public int contentPixelBoundary;

    public Paint testPaint;

    {
        textOffsetX = 0f;
        textOffsetY = 0f;
        totalBaseline = 0;
        renderBlocks = null;
        renderBlockOffsets = null;

        prepared = false;
        suspended = false;

        testPaint = new Paint();
        testPaint.setColor(Color.BLACK);
    }

    public TextSlice() {
    }

    /**
     * Copies field by field. scale, layout and both block lists are references, so the new slice
     * shares those same objects with toCopy.
     */
    public TextSlice(TextSlice toCopy) {
        sliceIndex = toCopy.sliceIndex;
        scale = toCopy.scale;
        textStart = toCopy.textStart;
        textEnd = toCopy.textEnd;
        textOffsetX = toCopy.textOffsetX;
        textOffsetY = toCopy.textOffsetY;
        totalBaseline = toCopy.totalBaseline;

        layout = toCopy.layout;

        nextTextStart = toCopy.nextTextStart;
        nextTextOffset = toCopy.nextTextOffset;
        isEmpty = toCopy.isEmpty;
        isFirstContent = toCopy.isFirstContent;
        isLastContent = toCopy.isLastContent;
        contentPixelBoundary = toCopy.contentPixelBoundary;

        renderBlocks = toCopy.renderBlocks;
        renderBlockOffsets = toCopy.renderBlockOffsets;
        prepared = toCopy.prepared;
        suspended = toCopy.suspended;
        data = toCopy.data;
    }

    public void clear() {
        sliceIndex = 0;
        scale = null;
        textStart = 0;
        textEnd = 0;
        textOffsetX = 0f;

        layout = null;

        nextTextStart = 0;
        nextTextOffset = 0f;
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
     * Draws nothing while the slice is suspended or empty. scale must be non-null on either
     * drawing path, because its x and y are read first. Both paths scale and translate the canvas
     * matrix in place and leave it changed on return.
     */
    public void draw(Canvas canvas) {
        if (!suspended && !isEmpty()) {
            if (renderBlocks == null) {
                if (layout != null) {
                    canvas.scale(scale.x, scale.y);
                    canvas.translate(textOffsetX, textOffsetY);
                    layout.draw(canvas);
                }
            }
            else {
                if (!isEmpty()) {
                    canvas.scale(scale.x, scale.y);
                    canvas.translate(0f, textOffsetY);

                    // The x translation is zero, so each block is placed only by its own offset.
                    // yPos lines the block's baseline up with totalBaseline: a totalBaseline of 40
                    // and a block baseline of 30 give a yPos of 10.
                    for (int r = 0; r < renderBlocks.size(); r++) {
                        TextRenderBlock block = renderBlocks.get(r);

                        float xPos = renderBlockOffsets.get(r);
                        float yPos = totalBaseline - block.getLayoutBaseline();
                        block.draw(xPos, yPos, canvas);
                    }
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
     * Only clear() resets this flag, so after this call draw paints nothing until the slice is
     * cleared.
     */
    public void suspend() {
        suspended = true;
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
