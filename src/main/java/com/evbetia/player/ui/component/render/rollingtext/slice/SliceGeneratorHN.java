/*
 * Lays out horizontal text that scrolls left, filling each slice from its left edge. generate
 * places render blocks side by side from the given block index and offset until the slice length
 * is passed or blocks run out. It then records where the following slice resumes: the same block
 * at a negative offset if it crosses the right edge, the next block otherwise, or -1 when the text
 * has ended.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Slice generator for horizontal negative direction (scrolling to the left)
 */
class SliceGeneratorHN extends SliceGeneratorH implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        if (isTrace) sliceStats.generateTime.start();

        List<TextRenderBlock> sliceRenderBlocks = new ArrayList<>(2);
        List<Float> sliceRenderBlockOffsets = new ArrayList<>(2);
        int textPos = startPos;
        float curBlockOffset = startOffset;
        // A negative startOffset means the first block began in the previous slice and is drawn
        // partly left of this slice's edge.
        while (textPos < renderBlocks.size() && curBlockOffset < sliceSize) {
            TextRenderBlock renderBlock = renderBlocks.get(textPos);
            if (terminated) return;
            renderBlock.initLayout();
            sliceRenderBlockOffsets.add(curBlockOffset);
            sliceRenderBlocks.add(renderBlock);
            curBlockOffset += renderBlock.getBlockWidth();
            textPos++;
        }

        slice.contentPixelBoundary = slicePixelSize;
        if (sliceRenderBlocks.size() > 0) {
            slice.renderBlockOffsets = sliceRenderBlockOffsets;
            slice.renderBlocks = sliceRenderBlocks;

            TextRenderBlock lastBlock = sliceRenderBlocks.get(sliceRenderBlocks.size() - 1);
            final float lastBlockOffset = sliceRenderBlockOffsets.get(sliceRenderBlocks.size() - 1);
            if (lastBlockOffset + lastBlock.getBlockWidth() > sliceSize) {
                // Carries the overhang on: with slice length 100, a block at offset 80 gives -20,
                // so the next slice draws it 20 units left of its edge.
                slice.nextTextOffset = lastBlockOffset -  sliceSize;
                slice.nextTextStart = lastBlock.getBlockIndex();
            } else {
                slice.nextTextOffset = 0;
                slice.nextTextStart = lastBlock.getBlockIndex() + 1;

                // check if no more text
                if (slice.nextTextStart == renderBlocks.size()) {
                    slice.nextTextStart = -1;

                    // calculate render boundary
                    slice.contentPixelBoundary = (int) Math.ceil((lastBlockOffset + lastBlock.getBlockWidth()) * scale.x);
                }
            }
        } else {
            // No block was placed, because startPos is past the last block or startOffset already
            // reaches the slice length.
            slice.nextTextStart = -1;
        }
        slice.totalBaseline = totalBaseline;
        slice.scale = scale;
        if (isTrace) {
            sliceStats.generateTime.end();
            TimeStatCounter.TimeStatsData stats = sliceStats.generateTime.getStats();
            if (stats != null) {
                System.out.println("slice generate max " + stats.getMaxMs());
            }
        }
    }

    @Override
    public void setTerminated() {
        terminated = true;
    }
}
