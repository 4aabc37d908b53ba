package com.evbetia.player.ui.component.render.rollingtext.slice;

/**
 * Slice generator for vertical positive direction (scrolling to the bottom)
 */
class SliceGeneratorVP extends SliceGeneratorV implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        float sliceSize = slicePixelSize / scale.y;

        slice.textStart = startPos;
        slice.textEnd = totalLayout.getLineCount();

        // A zero offset shows the bottom of the text. For example, height 300 and slice size 100
        // give -200.
        // A later slice that lands exactly on zero is handed on as negative zero, so only a positive
        // zero starts from the bottom.
        slice.textOffsetY = Float.floatToRawIntBits(startOffset) == 0 ? -textTotalHeight + sliceSize : startOffset;
        slice.scale = scale;
        slice.layout = totalLayout;

        slice.nextTextOffset = slice.textOffsetY + sliceSize;
        if (slice.nextTextOffset == 0) slice.nextTextOffset = -0f;
        slice.nextTextStart = startPos + 1;

        // check if no more text
        if (slice.nextTextOffset > sliceSize) {
            slice.nextTextStart = -1;
            slice.contentPixelBoundary = (int) Math.ceil( slice.textOffsetY * scale.y);
        } else {
            slice.contentPixelBoundary = slicePixelSize;
        }
    }

    @Override
    public void setTerminated() {
        terminated = true;
    }
}
