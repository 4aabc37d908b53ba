/*
 * Fills a slice for horizontal scrolling in the opposite direction, placing blocks right to left.
 * The start block's right edge sits at the given offset plus sliceSize, and each lower-indexed
 * block goes directly to the left of the one before. generate stops when a block reaches x 0 or
 * block 0 has been placed, then records where the next slice resumes, counting block indices
 * downward.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

//text start at leftside and goes to right
class SliceGeneratorHP extends SliceGeneratorH
    implements ISliceGenerator
{
    public SliceGeneratorHP()
    {
        super();
    }

    @Override
    public void generate( TextSlice textSlice, int currentBlock, float currentBlockOffset )
    {
        if ( isTrace && sliceStats != null )
        {
            sliceStats.generateTime.start();
        }
        List<TextRenderBlock> textRenderBlocks = new ArrayList<TextRenderBlock>( 2 );
        List<Float> renderBlockOffsets = new ArrayList<Float>( 2 );
        // blocks are placed backwards from the right edge of the slice
        float offset = currentBlockOffset + sliceSize;
        // A start past the list begins at the last block; with 3 blocks and a start of 9, the walk
        // begins at block 2. This covers the pipeline's text-length-based initial position.
        currentBlock = currentBlock >= renderBlocks.size() ? renderBlocks.size() - 1 : currentBlock;
        while ( currentBlock >= 0 )
        {
            TextRenderBlock textRenderBlock = renderBlocks.get( currentBlock );
            if ( terminated )
            {
                return;
            }
            textRenderBlock.initLayout();
            
            offset -= textRenderBlock.getBlockWidth();

            
            renderBlockOffsets.add( Float.valueOf( offset ) );
            textRenderBlocks.add( textRenderBlock );
            // A block reaching or crossing x 0 fills the slice's left end, so no further blocks
            // are needed.
            if ( offset <= 0 )
            {
                break;
            }
            currentBlock--;
        }

        textSlice.contentPixelBoundary = slicePixelSize;

        if ( textRenderBlocks.size() > 0 )
        {
            textSlice.renderBlockOffsets = renderBlockOffsets;
            textSlice.renderBlocks = textRenderBlocks;
            TextRenderBlock lastTextRenderBlock = textRenderBlocks.get( textRenderBlocks.size() - 1 );
            float lastTextRenderBlockOffsetX = renderBlockOffsets.get( textRenderBlocks.size() - 1 ).floatValue();

            // The last block crosses the left edge, so the next slice resumes with it, using its
            // right edge as the new offset. Offset -30 and width 50 give 20, placing the block
            // from sliceSize-30 to sliceSize+20 there, so its remaining 30 units fill that slice's
            // right end.
            if ( lastTextRenderBlockOffsetX < 0 )
            {
                textSlice.nextTextOffset = lastTextRenderBlockOffsetX + lastTextRenderBlock.getBlockWidth();
                textSlice.nextTextStart = lastTextRenderBlock.getBlockIndex();
            } else
            {
                textSlice.nextTextOffset = 0;
                // The last block starts at or right of x 0, so the next slice starts one index
                // lower at offset 0; after block 0 that index is -1, which the pipeline treats as
                // end of content.
                textSlice.nextTextStart = lastTextRenderBlock.getBlockIndex() - 1;

                // The boundary is the pixel where content begins; offset 40 at scale.x 2 gives 80.
                textSlice.contentPixelBoundary = (int) Math.floor( lastTextRenderBlockOffsetX * scale.x );
            }
        } else
        {
            // Reached when no block is walked, for example with a negative start index.
            textSlice.nextTextStart = -1;
        }
        textSlice.totalBaseline = totalBaseline;
        textSlice.scale = scale;
        if ( isTrace && sliceStats != null )
        {
            sliceStats.generateTime.end();
            TimeStatCounter.TimeStatsData stats = sliceStats.generateTime.getStats();
            if (stats != null )
            {
                System.out.println( "slice generate max " + stats.getMaxMs() );
            }
        }

    }

    @Override
    public void setTerminated()
    {
        terminated = true;
    }
}
