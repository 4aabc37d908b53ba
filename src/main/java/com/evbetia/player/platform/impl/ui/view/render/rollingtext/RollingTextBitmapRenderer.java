/*
 * Renders rolling text by drawing each slice once into its own offscreen bitmap and then, on every
 * frame with a new offset, drawing those bitmaps onto the canvas given by setCanvas. A slice's
 * data field holds the index of its bitmap. When the pipeline switches slices, the incoming slice
 * is redrawn into the bitmap of the one leaving, so the renderingSliceCount bitmaps made in
 * onInitialize are reused until onDestroy recycles them. setCanvas has to come before drawFrame.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;

public class RollingTextBitmapRenderer extends RollingTextRendererBase implements ICanvasRenderer {

    Canvas canvas;
    Bitmap[] sliceBitmaps;
    Canvas[] sliceCanvas;
    /**
     * Bitmap filtering, with the anti-aliasing set in the constructor, smooths slices drawn at
     * fractional offsets and under the frame's scale.
     */
    Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint bmpMarkPaint;

    /**
     * @param isHorizontal horizontal or vertical sliding
     */
    public RollingTextBitmapRenderer(CharSequence text,
                                     float targetWidth, float targetHeight,
                                     boolean isHorizontal,
                                     boolean isPositiveDirection,
                                     float speed) {

        super(text, targetWidth, targetHeight,
                isHorizontal, isPositiveDirection,
                speed);

        // The mark paint exists only in debug mode, which is the only case that uses it.
        if (drawDebugSliceMark) {
            bmpMarkPaint = new Paint();
        }
        bitmapPaint.setAntiAlias(true);
    }

    @Override
    public void onInitialize() {
        sliceBitmaps = new Bitmap[renderingSliceCount];
        sliceCanvas = new Canvas[renderingSliceCount];
        for (int i = 0; i < renderingSliceCount; i++) {
            // ARGB_8888 keeps transparency, so the erased background around the text stays
            // see-through.
            sliceBitmaps[i] = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_8888);
            sliceCanvas[i] = new Canvas(sliceBitmaps[i]);
            TextSlice slice = renderingSlices.get(i);
            prepareSliceBitmap(slice, i);
        }
    }

    @Override
    public void onResetOnCycleRestart() throws Exception {
        // The restart redraw assumes the pipeline starts again at slice 0 and throws otherwise.
        if (renderingSlices.get(0).getSliceIndex() != 0) {
            throw new RuntimeException("expected first slice on cycle restart");
        }
        for (int i = 0; i < renderingSliceCount; i++) {
            TextSlice slice = renderingSlices.get(i);
            prepareSliceBitmap(slice, i);
        }
    }

    @Override
    public void onDestroy() {
        // Null when destroy comes before onInitialize.
        if (sliceBitmaps != null) {
            for (Bitmap sliceBitmap : sliceBitmaps) {
                sliceBitmap.recycle();
            }
        }
        sliceBitmaps = null;
        sliceCanvas = null;
    }

    private void prepareSliceBitmap(TextSlice slice, int bitmapIndex) {
        // Records which bitmap holds this slice; drawSlice and onPrepareSlice read it back with
        // getData.
        slice.setData(bitmapIndex);
        Bitmap bitmap = sliceBitmaps[bitmapIndex];
        Canvas bitmapCanvas = sliceCanvas[bitmapIndex];
        // Clears the pixels left by the slice this bitmap held before.
        bitmap.eraseColor(Color.TRANSPARENT);
        if (drawDebugSliceMark) {
            bmpMarkPaint.setColor(Color.BLACK);
            bitmapCanvas.drawLine(0, 0, 10, bitmapCanvas.getHeight(), bmpMarkPaint);
        }

        // save and restore undo any transform that slice.draw leaves on the slice canvas.
        bitmapCanvas.save();
        slice.draw(bitmapCanvas);
        bitmapCanvas.restore();
        slice.setPrepared(true);
    }

    @Override
    public void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices) {
        if (switchedSlices.removedSlice == null) {
            throw new RuntimeException("no slice to remove, shouldn't happen");
        }
        // The added slice inherits the removed slice's bitmap index, so the bitmap count never
        // changes.
        prepareSliceBitmap(switchedSlices.addedSlice,
                switchedSlices.removedSlice.getData());
    }

    @Override
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void drawFrame(long currentTime) throws Exception {
        if (updateOffset(currentTime)) {
            // SRC mode writes transparent over every pixel instead of blending, which clears the
            // previous frame.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            canvas.save();

            // marginal upscale of the whole frame
            canvas.scale(1 + 0.00001f, 1 + 0.00001f);

            drawSlices();
            canvas.restore();
        }
    }

    @Override
    public void drawSlice(TextSlice slice, int slicePipelineIndex, int slicePixelSize) {
        // Example: slicePixelSize 200 and pipeline index 2 give 200 in the positive direction and
        // 400 otherwise, so the positive direction draws each slice one slot earlier.
        int sliceOffset = slicePixelSize * (isPositiveDirection ? slicePipelineIndex - 1 : slicePipelineIndex);
        if (isHorizontal) {
            // Horizontal scrolling shifts slices along x; the vertical branch below shifts them
            // along y.
            canvas.drawBitmap(sliceBitmaps[slice.getData()], drawOffsetX + sliceOffset, drawOffsetY, bitmapPaint);
            if (drawDebugSliceMark) {
                canvas.save();
                canvas.translate(drawOffsetX + sliceOffset, 0);
                int icolor = Math.abs(slicePipelineIndex);
                // The palette colour is picked by the absolute pipeline index, and icolor*10 is
                // added to the packed colour int.
                int markColor = RenderLog.debugcolors[icolor % RenderLog.debugcolors.length] + icolor * 10;
                markPaint.setColor(markColor);
                canvas.drawRect(0, canvas.getHeight() - 10,
                        slicePixelSize, canvas.getHeight(), markPaint);
                canvas.drawText("p[" + slicePipelineIndex + "] b[" + slice.getData() + "] s[" + slice.getSliceIndex() + "]", 0, canvas.getHeight() - 20, markPaint);
                canvas.restore();
            }
        } else {
            canvas.drawBitmap(sliceBitmaps[slice.getData()], drawOffsetX, drawOffsetY + sliceOffset, bitmapPaint);
            if (drawDebugSliceMark) {
                canvas.save();
                canvas.translate(0, drawOffsetY + sliceOffset);
                int icolor = Math.abs(slicePipelineIndex);
                int markColor = RenderLog.debugcolors[icolor % RenderLog.debugcolors.length] + icolor * 10;
                markPaint.setColor(markColor);
                markPaint.setAlpha(150);
                canvas.drawRect(0, 0, 30, slicePixelSize, markPaint);
                markPaint.setColor(Color.BLACK);
                canvas.drawText("p[" + slicePipelineIndex + "]", 2, 20, markPaint);
                canvas.drawText("s[" + slice.getSliceIndex() + "]", 2, 40, markPaint);
                canvas.restore();
            }
        }
    }
}
