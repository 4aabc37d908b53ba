/*
 * Represents one run of text in horizontal rolling text, measured and laid out lazily as a single
 * StaticLayout sized to its desired width. If that width exceeds subblockPixelSize and the layout
 * is one left-to-right line, the text is also split into equal-length character ranges, each with
 * its own StaticLayout placed end to end. draw then renders only the pieces that overlap the
 * canvas clip. setText stores text and paint, initLayout builds the layouts once until clear
 * resets them, and draw needs initLayout to have run.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextRenderBlock
{
    /**
     * Position in the generator's renderBlocks; generators use it to say where the next slice
     * resumes.
     */
    public int blockIndex;
    public TextPaint blockPaint;
    public CharSequence blockText;
    public Layout blockLayout;
    public int layoutBaseline;
    public float blockWidth;
    public LayoutEntry[] blockSubLayout;
    public boolean layoutInitialized = false;
    /**
     * Width above which a single line is split into pieces; also the target width of each piece.
     */
    public final int subblockPixelSize = 16384;

    public void clear()
    {
        this.blockLayout = null;
        this.blockSubLayout = null;
        this.blockText = null;
        // blockWidth and layoutBaseline keep their old values until the next initLayout.
        this.layoutInitialized = false;
    }

    public void setText( CharSequence charSequence, TextPaint textPaint )
    {
        this.blockText = charSequence;
        this.blockPaint = textPaint;
    }

    public void draw( float offsetX, float offsetY, Canvas canvas )
    {
        // Without pieces, the whole layout is drawn once at the offset.
        if ( blockSubLayout == null )
        {
            canvas.translate( offsetX, offsetY );
            blockLayout.draw( canvas );
            canvas.translate( -offsetX, -offsetY );
            
        } else
        {
            // Only y is translated here; each piece adds its own x.
            canvas.translate( 0, offsetY );
            Rect clipBounds = canvas.getClipBounds();
            for ( LayoutEntry subLayout : blockSubLayout )
            {
                float startPos = subLayout.x + offsetX;
                // Pieces entirely outside the clip's horizontal range are skipped; the y
                // translation does not move the clip's x range.
                if ( startPos + subLayout.width >= clipBounds.left && 
                    startPos <= clipBounds.right )
                {
                    
                    canvas.translate( startPos , 0 ); 
                    subLayout.layout.draw( canvas );
                    canvas.translate( -startPos , 0 ); 
                }
            }
            canvas.translate( 0, -offsetY );
        }
    }

    public void initLayout()
    {
        if ( !layoutInitialized )
        {
            blockWidth = Layout.getDesiredWidth( blockText, blockPaint );
            // The layout width is the measured width rounded up to whole pixels.
            blockLayout = new StaticLayout( blockText, blockPaint, (int) Math.ceil( blockWidth ), null, 1.0f, 0f, false );
            layoutBaseline = blockLayout.getLineBaseline( 0 );
            layoutInitialized = true;
            // very wide single-line text is split into several narrower layouts
            if ( ( blockWidth > subblockPixelSize ) && 
                ( blockLayout.getLineCount() == 1 ) && 
                ( blockLayout.getParagraphDirection( 0 ) == Layout.DIR_LEFT_TO_RIGHT )
                )
            {
                initSubLayout( blockText, blockWidth );
            }
        }
    }

    public final void initSubLayout( CharSequence text, float initialWidth )
    {
        // Piece count is the width divided by the threshold, truncated: 40000 / 16384 gives 2.
        int subblocks = (int) ( initialWidth / subblockPixelSize );

        if ( subblocks > 0 )
        {
            float nextOffset = 0;

            // Pieces are split by character count, not by width, so their widths can differ; each
            // x is the previous piece's x plus its width. With 101 characters and 2 pieces, the
            // ranges are 0-49 and 50-100, and the last piece takes the remainder.
            int sublen = text.length() / subblocks;
            blockSubLayout = new LayoutEntry[ subblocks ];
            for ( int i = 0; i < subblocks - 1; i++ )
            {
                int offset = i * sublen;
                LayoutEntry subLayout = createSubLayout( text, blockPaint, nextOffset, offset, sublen );
                blockSubLayout[ i ] = subLayout;
                nextOffset = subLayout.x + subLayout.width;
            }
            {
                int offset = sublen * (subblocks - 1);
                int lastBlockLen = text.length() - offset;
                LayoutEntry subLayout = createSubLayout( text, blockPaint, nextOffset, offset, lastBlockLen );
                blockSubLayout[ subblocks - 1 ] = subLayout;
            }
        }
    }

    public static LayoutEntry createSubLayout( CharSequence text, TextPaint textPaint, float offset, int textOffset,
        int length )
    {
        // Measures only this range and lays it out at that width; x is the running start offset
        // passed in.
        float subWidth = Layout.getDesiredWidth( text, textOffset, textOffset + length, textPaint );

        StaticLayout staticLayout = new StaticLayout( text, textOffset, textOffset + length, textPaint,
            (int) Math.ceil( subWidth ), null, 1.0f, 0f, false );
        return new LayoutEntry( staticLayout, offset, subWidth );
    }

    public static class LayoutEntry
    {
        public final float x;
        public final Layout layout;
        public final float width;

        public LayoutEntry( Layout layout, float x, float width )
        {
            this.x = x;
            this.width = width;
            this.layout = layout;
        }
    }

    public CharSequence getBlockText()
    {
        return blockText;
    }

    public Layout getBlockLayout()
    {
        return blockLayout;
    }

    public int getLayoutBaseline()
    {
        return layoutBaseline;
    }

    public float getBlockWidth()
    {
        return blockWidth;
    }

    public int getBlockIndex()
    {
        return blockIndex;
    }

    public boolean isLayoutInitialized()
    {
        return layoutInitialized;
    }

    public TextPaint getBlockPaint()
    {
        return blockPaint;
    }

    public void setBlockIndex( int blockIndex )
    {
        this.blockIndex = blockIndex;
    }

}
