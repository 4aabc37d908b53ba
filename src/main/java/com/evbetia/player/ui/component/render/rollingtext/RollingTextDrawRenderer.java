/*
 * Scrolls a text by drawing every slice straight onto the supplied canvas each frame, with no
 * offscreen bitmaps. Because nothing needs pre-rendering, initialization and slice swaps only mark
 * slices prepared. drawFrame translates the canvas by the current offsets and then draws the
 * slices. Each slice is translated to its pipeline position and clipped to its own strip. The
 * canvas reference is cleared after each drawn frame, so setCanvas must be called again before the
 * next one.
 */
package com.evbetia.player.ui.component.render.rollingtext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Region;

import com.evbetia.player.ui.component.render.ICanvasRenderer;
import com.evbetia.player.ui.component.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.ui.component.render.rollingtext.slice.TextSlice;
import com.evbetia.player.ui.component.render.util.RenderLog;

public class RollingTextDrawRenderer extends RollingTextRendererBase implements ICanvasRenderer {

    Canvas canvas;

    /**
     * @param isHorizontal horizontal or vertical sliding
     */
    public RollingTextDrawRenderer(CharSequence text,
                                   float targetWidth, float targetHeight,
                                   boolean isHorizontal,
                                   boolean isPositiveDirection,
                                   float speed) {

        super(text, targetWidth, targetHeight,
                isHorizontal, isPositiveDirection,
                speed);
    }

    @Override
    protected void onInitialize() {
        // Slices are drawn live, so they count as prepared at once.
        for (int i = 0; i < renderingSliceCount; i++) {
            renderingSlices.get(i).setPrepared(true);
        }
    }

    @Override
    protected void onDestroy() {
    }

    @Override
    protected void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices) {
        // The incoming slice needs no rendering ahead of time, so it is marked ready immediately.
        switchedSlices.addedSlice.setPrepared(true);
    }

    @Override
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void drawFrame(long currentTime) throws Exception {

        // The empty branch falls through to drawing; the other two branches return without
        // touching the canvas.
        if (updateOffset(currentTime)) {
        } else if (paused || isPendingUpdate) {

            // keep current canvas
            return;
        } else {

            return;
        }

        // SRC mode overwrites the previous frame, alpha included, with transparent.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        // This offset stays on the canvas for all slices; each drawSlice adds its own strip offset
        // on top of it.
        canvas.translate(drawOffsetX, drawOffsetY);
        {
            drawSlices();
            // Dropping the reference means the next drawFrame needs a fresh setCanvas call first.
            canvas = null;
        }
    }

    @Override
    protected void drawSlice(TextSlice slice, int slicePipelineIndex, int slicePixelSize) {

        // The restore at the end undoes this slice's translate and clip, so the next slice starts
        // again from the frame offset.
        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);

        if (isHorizontal) {
            // Moves to the slice's strip; a 200 px slice at pipeline index 2 lands 200 px in when
            // positive and 400 px when negative, and REPLACE then sets the clip to that strip
            // alone, so the slice's text cannot spill into its neighbors.
            canvas.translate((isPositiveDirection ? slicePipelineIndex -1 : slicePipelineIndex) * slicePixelSize, 0);
            canvas.clipRect(0, 0,
                    slicePixelSize, canvas.getHeight(), Region.Op.REPLACE);

            if (!drawDebugSliceMark) {
                slice.draw(canvas);
            } else {

                if (drawDebugSliceMark) {
                    canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
                }
                slice.draw(canvas);
                if (drawDebugSliceMark) {
                    canvas.restore();
                }

                // Undoes the vertical frame offset so the debug bar sits at the bottom of the
                // canvas.
                canvas.translate(0, -drawOffsetY);

                // Taking the absolute value keeps a negative pipeline index out of the
                // sign-preserving %, which would otherwise give a negative palette index.
                int icolor = Math.abs(slicePipelineIndex);
                int markColor = RenderLog.debugcolors[icolor % RenderLog.debugcolors.length] + icolor * 10;
                markPaint.setColor(markColor);
                canvas.drawRect(0, canvas.getHeight() - 10,
                        slicePixelSize, canvas.getHeight(), markPaint);
                canvas.drawText("p[" + slicePipelineIndex + "] s[" + slice.getSliceIndex() + "]", 0, canvas.getHeight() - 20, markPaint);
            }

        } else {

            // Same strip placement along the vertical axis, with the clip spanning the full canvas
            // width and one slice of height.
            canvas.translate(0, (isPositiveDirection ? slicePipelineIndex -1 : slicePipelineIndex) * slicePixelSize);
            canvas.clipRect(0, 0, canvas.getWidth(), slicePixelSize, Region.Op.REPLACE);

            if (!drawDebugSliceMark) {
                slice.draw(canvas);
            } else {

                if (drawDebugSliceMark) {
                    canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
                }
                slice.draw(canvas);
                if (drawDebugSliceMark) {
                    canvas.restore();
                }

                // Undoes the horizontal frame offset so the vertical marks sit at the left edge.
                canvas.translate(-drawOffsetX, 0);

                int icolor = Math.abs(slicePipelineIndex);
                int markColor = RenderLog.debugcolors[icolor % RenderLog.debugcolors.length] + icolor * 10;
                markPaint.setColor(markColor);
                markPaint.setAlpha(150);
                canvas.drawRect(0, 0,
                        30, slicePixelSize, markPaint);
                markPaint.setColor(Color.BLACK);
                canvas.drawText("p[" + slicePipelineIndex + "]", 2, 20, markPaint);
                canvas.drawText("s[" + slice.getSliceIndex() + "]", 2, 40, markPaint);
            }
        }

        canvas.restore();
    }
}
