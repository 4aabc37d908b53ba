/*
 * Lays out horizontal text that scrolls right, filling each slice from its right edge leftwards.
 * generate walks render blocks backwards from the given index, placing each so it ends where the
 * one before started, until a block reaches the left edge or the first block is placed. The lists
 * are stored right to left, so their last entry is the leftmost block, and that block decides
 * where the next slice resumes.
 */
package com.evbetia.player.ui.component.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Slice generator for horizontal positive direction (scrolling to the right)
 */
class SliceGeneratorHP extends SliceGeneratorH implements ISliceGenerator {

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        if (isTrace) sliceStats.generateTime.start();

        float curBlockOffset = startOffset + sliceSize;
        // The pipeline passes the last character index for the first slice, which can be past the
        // last block, so it is clamped to the last block.
        int textPos = startPos >= renderBlocks.size() ? renderBlocks.size() - 1 : startPos;
        List<TextRenderBlock> sliceRenderBlocks = new ArrayList<>(2);
        List<Float> sliceRenderBlockOffsets = new ArrayList<>(2);
        while (textPos >= 0 ) {
            TextRenderBlock renderBlock = renderBlocks.get(textPos);
            if (terminated) return;
            renderBlock.initLayout();
            float blockOffset = curBlockOffset - renderBlock.getBlockWidth();
            sliceRenderBlockOffsets.add(blockOffset);
            sliceRenderBlocks.add(renderBlock);
            curBlockOffset = blockOffset;
            textPos--;
            if (blockOffset <= 0) break;
        }

        slice.contentPixelBoundary = slicePixelSize;
        if (sliceRenderBlocks.size() > 0) {
            slice.renderBlockOffsets = sliceRenderBlockOffsets;
            slice.renderBlocks = sliceRenderBlocks;

            TextRenderBlock lastBlock = sliceRenderBlocks.get(sliceRenderBlocks.size() - 1);
            final float lastBlockOffset = sliceRenderBlockOffsets.get(sliceRenderBlocks.size() - 1);
            if (lastBlockOffset < 0) {
                // The crossing block is carried over: with slice length 100, width 50 at offset
                // -20 gives 30, and the next slice places it at 30 + 100 - 50 = 80, one slice
                // length further right.
                slice.nextTextOffset = lastBlockOffset + lastBlock.getBlockWidth();
                slice.nextTextStart = lastBlock.getBlockIndex();
            } else {
                slice.nextTextOffset = 0;
                // After block 0 this gives -1, which tells the pipeline the text has ended.
                slice.nextTextStart = lastBlock.getBlockIndex() - 1;

                // content ends at the start of the last block
                slice.contentPixelBoundary = (int) Math.floor(scale.x * (lastBlockOffset));
            }
        } else {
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
