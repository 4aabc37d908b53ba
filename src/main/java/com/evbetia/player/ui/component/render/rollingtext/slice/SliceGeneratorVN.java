/*
 * Each slice shows the whole layout shifted up one slice length more than the last; with height
 * 250 and length 100, offsets 0, -100 and -200 are produced, and the slice at -200 ends the text
 * with a boundary of ceil(50 * scale.y).
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

/**
 * Slice generator for vertical negative direction (scrolling to the top)
 */
class SliceGeneratorVN extends SliceGeneratorV implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        float sliceSize = slicePixelSize / scale.y;

        slice.textStart = startPos;
        slice.textEnd = totalLayout.getLineCount();

        slice.textOffsetY = startOffset;
        slice.scale = scale;
        slice.layout = totalLayout;

        slice.nextTextOffset = startOffset - sliceSize;
        slice.nextTextStart = startPos + 1;

        // check if no more text
        if (slice.nextTextOffset < -textTotalHeight) {
            slice.nextTextStart = -1;
            slice.contentPixelBoundary = (int) Math.ceil((textTotalHeight + startOffset) * scale.y);
        } else {
            slice.contentPixelBoundary = slicePixelSize;
        }
    }

    @Override
    public void setTerminated() {
        terminated = true;
    }
}
