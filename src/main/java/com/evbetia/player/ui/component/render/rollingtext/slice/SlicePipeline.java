/*
 * Builds and rotates the sequence of text slices a scrolling view draws. init stores sizes and
 * sets up the direction-specific generator; generateInitialSlices fills a list with enough slices
 * for the view plus an offscreen margin and copies them into a circular window. Each
 * switchPipelineSlice drops the oldest slice from the window and appends the next one. Until the
 * text end is found new slices are generated from the previous slice's resume point; after that,
 * empty slices are appended once and the stored list is reused in a loop.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.util.CircularArray;

import java.util.LinkedList;
import java.util.List;

public class SlicePipeline {
    /**
     * Set once the slice holding the end of text is added; from then on generateNext cycles
     * through generatedSlices instead of generating.
     */
    boolean allSlicesIndexed = false;
    int viewPixelSize;
    int slicePixelSize;
    PointF scale;
    TextPaint textPaint;
    int viewPixelWidth;
    int viewPixelHeight;

    int textInitialPos;
    CharSequence text;
    boolean isHorizontal;
    boolean isPositiveDirection;

    volatile boolean terminated = false;

    SliceGenerator sliceGenerator;
    /**
     * Each slice's sliceIndex equals its position here, which generateNext relies on when cycling.
     */
    List<TextSlice> generatedSlices = new LinkedList<>();
    /**
     * Slices currently in use, and the lock shared by the readers and switchPipelineSlice; null
     * until generateInitialSlices runs.
     */
    CircularArray<TextSlice> pipelineSlices;

    public SlicePipeline(boolean isHorizontal, boolean isPositiveDirection) {
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        sliceGenerator = new SliceGenerator(isHorizontal, isPositiveDirection);
    }

    public void init(Layout totalLayout, TextPaint textPaint, int slicePixelSize,
                     PointF scale, int viewPixelWidth, int viewPixelHeight) {
        terminated = false;
        // A near-zero or negative scale on either axis is replaced by 1 on both; the caller's
        // PointF itself changes, as it is the object stored.
        if (scale.x <= 0.0001 || scale.y <= 0.00001) {
            scale.x = 1;
            scale.y = 1;
            Log.e(getClass().getSimpleName(), "invalid scale set " + scale + ", using 1.0");
        }
        text = totalLayout.getText();
        this.slicePixelSize = slicePixelSize;
        this.scale = scale;
        this.viewPixelWidth = viewPixelWidth;
        this.viewPixelHeight = viewPixelHeight;

        if (isHorizontal) {
            this.viewPixelSize = viewPixelWidth;
            // The right-scrolling generator clamps this character index to its last render block.
            textInitialPos = isPositiveDirection ? text.length() - 1 : 0;
        } else {
            this.viewPixelSize = viewPixelHeight;
            textInitialPos = isPositiveDirection ? totalLayout.getLineCount() : 0;
        }

        this.textPaint = textPaint;
        // Because terminated is volatile, a setTerminated from another thread after the reset
        // above skips generator setup.
        if (!terminated) {
            sliceGenerator.init(totalLayout, slicePixelSize, scale, textPaint);
        }
    }

    public void generateInitialSlices() {
        if (terminated) return;
        clearGeneratedSlices();
        allSlicesIndexed = false;
        // Only the pipeline's own field changes, so getText returns a single space; the generator
        // keeps the layout from init.
        if (text.length() == 0) {
            text = " ";
        }

        TextSlice slice = allocateSlice();
        sliceGenerator.generate(slice, textInitialPos, 0);
        slice.isFirstContent = true;
        addNext(slice);

        final int offscreenPixelSize = slicePixelSize * 2; // offscreen size at each side

        int generatedPixelSize = slicePixelSize;

        // With view 500 and slice 200 the margin is 400, and slices are added until 1000 - 500 is
        // no longer below 400, giving five slices unless the text ends first.
        while (!allSlicesIndexed && generatedPixelSize - viewPixelSize < offscreenPixelSize) {
            if (terminated) return;
            slice = generateNext(slice);
            addNext(slice);
            generatedPixelSize += slicePixelSize;
        }

            // Pads with empty slices until the count times the slice size reaches view plus
            // margin, five slices for the same numbers.
            while (generatedSlices.size() * slicePixelSize < viewPixelSize + offscreenPixelSize) {
                if (terminated) return;
                generatedSlices.add(createEmptySlice());
            }

        pipelineSlices = new CircularArray<>(generatedSlices.size());
        for (int i = 0; i < generatedSlices.size(); i++) {
            if (terminated) return;
            TextSlice pipelineSlice = generatedSlices.get(i);
            pipelineSlices.addLast(pipelineSlice);
        }
    }

    private TextSlice createEmptySlice() {
        TextSlice emptySlice = allocateSlice();
        emptySlice.isEmpty = true;
        // A zero-width layout of empty text, so the slice holds a place in the sequence but draws
        // nothing.
        emptySlice.layout = new StaticLayout("", textPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        emptySlice.scale = scale;
        // Each caller appends the slice straight after this, so the current size is the index it
        // will hold.
        emptySlice.sliceIndex = generatedSlices.size();
        return emptySlice;
    }

    private void clearGeneratedSlices() {
        final int count = generatedSlices.size();
        for (int i = 0; i < count; i++) {
            deallocateSlice(generatedSlices.get(i));
        }
        generatedSlices.clear();
    }

    private void deallocateSlice(TextSlice slice) {
        slice.clear();
    }

    private TextSlice allocateSlice() {
        return new TextSlice();
    }

    /**
     * Both copies take the window's lock, so they never see it half-rotated, and both need
     * generateInitialSlices to have run first.
     */
    public void getPipelineSlices(CircularArray<TextSlice> destArray) {
        synchronized (pipelineSlices) {
            pipelineSlices.copy(destArray);
        }
    }

    public CircularArray<TextSlice> getRenderingSlices() {
        synchronized (pipelineSlices) {
            CircularArray<TextSlice> copy = new CircularArray<>(pipelineSlices.size());
            pipelineSlices.copy(copy);
            return copy;
        }
    }

    public void switchPipelineSlice(SwitchedSlices switchedSlices) {
        if (terminated) return;
        // The window's last slice is the resume point: a fresh slice is generated from it, or in
        // cyclic mode the next stored slice is taken.
        TextSlice lastSlice = pipelineSlices.getLast();
        TextSlice nextSlice = generateNext(lastSlice);
        addNext(nextSlice);

        if (nextSlice != lastSlice) {
            // previous (removed last) slice is not last generated slice - process it.
            synchronized (pipelineSlices) {
                switchedSlices.addedSlice = nextSlice;
                switchedSlices.addedSlice.prepared = false;
                // The oldest slice leaves and the new one enters in one locked step, both marked
                // unprepared before readers see them.
                switchedSlices.removedSlice = pipelineSlices.popFirstAddLast(nextSlice);
                switchedSlices.removedSlice.prepared = false;
            }
            // Runs outside the lock; the base version only flags the added slice prepared.
            onPrepareSlice(switchedSlices);
        }
    }

    protected void onPrepareSlice(SwitchedSlices switchedSlices) {
        switchedSlices.addedSlice.prepared = true;
    }

    private void addNext(TextSlice slice) {
        // In cyclic mode slices come from the list already and must not be appended again.
        if (allSlicesIndexed) return;
        slice.sliceIndex = generatedSlices.size();
        generatedSlices.add(slice);
        if (slice.nextTextStart < 0) {
            // text end detected, define it for next slice
            slice.nextTextStart = 0;
            slice.nextTextOffset = 0;
            // enable cyclic mode.
            allSlicesIndexed = true;
            slice.isLastContent = true;
            // add empty slices
            final int scrolledNonVisibleSize = viewPixelSize;

            int generatedSize = 0;
            // With view 500 and slice 200 this adds five empty slices, stopping when the total
            // reaches 1000, at least 900.
            while (generatedSize < scrolledNonVisibleSize + slicePixelSize * 2) {
                generatedSlices.add(createEmptySlice());
                generatedSize += slicePixelSize;
            }
        }
    }

    private TextSlice generateNext(TextSlice prevSlice) {
        if (!allSlicesIndexed) {
            TextSlice slice = allocateSlice();
            sliceGenerator.generate(slice, prevSlice.nextTextStart, prevSlice.nextTextOffset);
            return slice;
        } else {
            int nextIndex = prevSlice.sliceIndex + 1;
            // Wraps to the first slice after the last, so with eight stored slices index 7 is
            // followed by index 0.
            nextIndex = nextIndex >= generatedSlices.size() ? 0 : nextIndex;
            return generatedSlices.get(nextIndex);
        }
    }

    public int getSlicePixelSize() {
        return slicePixelSize;
    }

    public PointF getScale() {
        return scale;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public CharSequence getText() {
        return text;
    }

    public int getViewPixelWidth() {
        return viewPixelWidth;
    }

    public int getViewPixelHeight() {
        return viewPixelHeight;
    }

    public int getViewPixelSize() {
        return viewPixelSize;
    }

    public boolean isAllSlicesIndexed() {
        return allSlicesIndexed;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    public boolean isPositiveDirection() {
        return isPositiveDirection;
    }

    public void setTerminated() {
        terminated = true;
        // Also stops the generator, whose horizontal loops check its flag between blocks.
        if (sliceGenerator != null) {
            sliceGenerator.setTerminated();
        }
    }

    /**
     * Filled by switchPipelineSlice with the slice that entered the window and the one that left
     * it.
     */
    public static class SwitchedSlices {
        public TextSlice addedSlice;
        public TextSlice removedSlice;
    }
}
