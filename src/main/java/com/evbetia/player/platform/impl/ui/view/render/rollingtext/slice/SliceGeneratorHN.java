/*
 * Fills a slice for horizontal scrolling with blocks placed left to right, starting at a block
 * index and an x offset in layout units. generate appends blocks while the next block's left edge
 * is still inside the slice, building each block's layout on the way. It then records where the
 * next slice resumes: on the same block at a negative offset when the last block overflows the
 * slice, on the following block at 0 when it ends inside, or -1 when the blocks run out.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

//text start at leftside and goes to right
class SliceGeneratorHN extends SliceGeneratorH
    implements ISliceGenerator
{
    public SliceGeneratorHN()
    {
        super();
    }

    @Override
    public void generate( TextSlice textSlice, int textPos, float textOffsetX )
    {
        // textPos is a block index here, not a character position.
        int currentBlock = textPos;
        float currentBlockOffset = textOffsetX;
        if ( isTrace && sliceStats != null )
        {
            sliceStats.generateTime.start();
        }
        List<TextRenderBlock> renderBlocks = new ArrayList<TextRenderBlock>( 2 );
        List<Float> renderBlockOffsets = new ArrayList<Float>( 2 );
        // Stops at the end of the block list or once a block would start at or beyond sliceSize; a
        // negative offset places the first block partly before the slice.
        while ( currentBlock < this.renderBlocks.size() && currentBlockOffset < sliceSize )
        {
            TextRenderBlock textRenderBlock = this.renderBlocks.get( currentBlock );
            if ( terminated )
            {
                // Leaves textSlice unfilled when termination is requested during the walk.
                return;
            }
            textRenderBlock.initLayout();
            renderBlockOffsets.add( Float.valueOf( currentBlockOffset ) );
            renderBlocks.add( textRenderBlock );
            currentBlockOffset += textRenderBlock.getBlockWidth();
            currentBlock++;
        }
        textSlice.contentPixelBoundary = slicePixelSize;

        if ( renderBlocks.size() > 0 )
        {
            textSlice.renderBlockOffsets = renderBlockOffsets;
            textSlice.renderBlocks = renderBlocks;
            TextRenderBlock lastTextRenderBlock = renderBlocks.get( renderBlocks.size() - 1 );
            float lastTextRenderBlockOffsetX = renderBlockOffsets.get( renderBlocks.size() - 1 ).floatValue();

            // The last block crosses the right edge, so the next slice restarts on it, shifted
            // left by sliceSize. With sliceSize 100 and a last block at 80 with width 50, the next
            // offset is -20, so the block starts 20 units before the next slice.
            if ( lastTextRenderBlockOffsetX + lastTextRenderBlock.getBlockWidth() > sliceSize )
            {
                textSlice.nextTextOffset = lastTextRenderBlockOffsetX - sliceSize;
                textSlice.nextTextStart = lastTextRenderBlock.getBlockIndex();
            } else
            {
                textSlice.nextTextOffset = 0;
                textSlice.nextTextStart = lastTextRenderBlock.getBlockIndex() + 1;
                if ( textSlice.nextTextStart == this.renderBlocks.size() )
                {
                    // -1 is the end-of-content marker; the boundary shrinks to the pixel where the
                    // last block ends, e.g. 60 units at scale.x 2 gives 120.
                    textSlice.nextTextStart = -1;
                    textSlice.contentPixelBoundary = (int) Math
                        .ceil( ( lastTextRenderBlockOffsetX + lastTextRenderBlock.getBlockWidth() )
                            * scale.x );
                }
            }
        } else
        {
            // No block was placed, because the start index is past the list or the offset is
            // already at or beyond sliceSize.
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
