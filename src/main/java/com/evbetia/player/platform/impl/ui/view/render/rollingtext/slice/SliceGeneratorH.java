/*
 * Holds the state shared by the horizontal generators, which split the layout's text into
 * TextRenderBlock runs. The runs come from the format render blocks of an IFormattedString, or
 * from FormatRenderBlock spans of a Spannable, or else the whole text becomes one block.
 * Subclasses walk renderBlocks in generate to place blocks along x. Blocks are pooled in
 * allocatedBlocks and reused on each init, and renderBlocks is rebuilt from the front of that
 * pool.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;

public abstract class SliceGeneratorH implements ISliceGenerator
{
    /**
     * Volatile, so a value set by setTerminated on another thread is visible to a generate loop
     * that checks it.
     */
    public volatile boolean terminated = false;
    public ArrayList<TextRenderBlock> renderBlocks = new ArrayList<TextRenderBlock>();

    /**
     * Pool of blocks kept across init calls; it only grows, and renderBlocks is rebuilt from its
     * first entries.
     */
    public ArrayList<TextRenderBlock> allocatedBlocks = new ArrayList<TextRenderBlock>();
    
    public int slicePixelSize;
    /**
     * Slice length in layout units, slicePixelSize divided by scale.x; for example 512 px at scale
     * 2 gives 256.
     */
    public float sliceSize;
    public CharSequence text;
    public PointF scale;
    public TextPaint textPaint;
    public int totalBaseline;
    public Layout totalLayout;
    public static final String TAG = "SliceGeneratorHN";
    /**
     * Read only in the constructor; instances created while it is false get no sliceStats and
     * record no timings.
     */
    public static boolean isTrace;
    public static class SliceStats
    {
        public TimeStatCounter generateTime;
        public SliceStats()
        {
            generateTime = new TimeStatCounter();
        }
    }
    public SliceStats sliceStats = null;
    public SliceGeneratorH()
    {
        if (isTrace)
        {
            sliceStats = new SliceStats();
        }
    }
    /**
     * Grows the pool to size, clears its first size blocks, then rebuilds renderBlocks from them
     * with indices 0 to size-1. For size 3 and a pool of 5, blocks 0 to 2 are cleared and listed,
     * and blocks 3 and 4 are left as they are.
     */
    public final void allocateBlocks( int size )
    {
        if (allocatedBlocks.size() < size )
        {
            for (int i = allocatedBlocks.size(); i < size; i++ )
            {
                allocatedBlocks.add( new TextRenderBlock() );
            }

        }
        for ( int i = 0; i < size; i++ )
        {
            TextRenderBlock textRenderBlock = allocatedBlocks.get( i );
            textRenderBlock.clear();
        }
        renderBlocks.clear();
        for ( int i = 0; i < size; i++ )
        {
            TextRenderBlock textRenderBlock = allocatedBlocks.get( i );
            textRenderBlock.setBlockIndex( i );
            renderBlocks.add( textRenderBlock );
        }
    }

    /**
     * init with Layout should be called before use
     */
    @Override
    public void init( Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint )
    {
        terminated = false;
        text = totalLayout.getText();

        this.scale = scale;
        this.slicePixelSize = slicePixelSize;
        sliceSize = (float) ( slicePixelSize ) / scale.x;
        this.textPaint = textPaint;
        this.totalLayout = totalLayout;
        this.totalBaseline = totalLayout.getLineBaseline( 0 );

        IFormattedString.FormatRenderBlock[] formatRenderBlocks = null;
        if ( text instanceof IFormattedString )
        {
            formatRenderBlocks = ((IFormattedString) text).getRenderBlocks();
        } else if ( text instanceof Spannable )
        {
            AppContext.logger().error( this, "FormattedText should be used instead of spannable", 
                new RuntimeException( "FormattedText should be used instead of spannable" ) );
            // After logging the error, collects FormatRenderBlock spans over the whole Spannable.
            formatRenderBlocks = ((Spannable) text).getSpans( 0, ((Spannable) text).length(),
                IFormattedString.FormatRenderBlock.class );
        }

        // With no format blocks found, the whole text becomes a single block.
        if ( formatRenderBlocks != null && formatRenderBlocks.length > 0 )
        {
            allocateBlocks( formatRenderBlocks.length );
            for ( int i = 0; i < renderBlocks.size(); i++ )
            {
                IFormattedString.FormatRenderBlock formatRenderBlock = formatRenderBlocks[ i ];
                TextRenderBlock block = renderBlocks.get( i );                
                // Only text and paint are stored here; width and layout are built later by
                // initLayout during generate.
                block.setText( formatRenderBlock.getText(), textPaint );
            }
        } else
        {
            allocateBlocks( 1 );
            TextRenderBlock block = renderBlocks.get( 0 );
            block.setText( text, textPaint );      
        }
    }

}
