/*
 * Builds and rotates the ordered slices that a rolling-text view draws. init sets up the
 * SliceGenerator and the start position for the axis and direction. generateInitialSlices then
 * generates slices until the view plus two spare slices is covered or the content ends, and copies
 * them into the circular pipelineSlices. Each switchPipelineSlice call generates the slice after
 * the last one, appends it and removes the first. Once the last content slice is added, empty
 * padding slices follow, and later calls cycle through generatedSlices by index instead of
 * generating, so the text repeats.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.util.CircularArray;

import java.util.LinkedList;
import java.util.List;

// pipeline of slices
//

public class SlicePipeline
{

    public boolean isHorizontal;
    public boolean isPositiveDirection;

    /**
     * Start argument of the first generate call; it is a block index or a line count depending on
     * axis and direction, as set in init.
     */
    public int textInitialPos;
    public CharSequence text;
    public PointF scale;
    public TextPaint textPaint;
    public SliceGenerator sliceGenerator;
    public int slicePixelSize; // size of slice wanted
    public int viewPixelSize; // size of display view in scroll direction
    public int viewPixelWidth; // width of display view
    public int viewPixelHeight; // height of display view
    // set once the last content slice is generated; further slices are then
    // taken from generatedSlices instead of being generated
    public boolean allSlicesIndexed = false;

    public SlicePipeline( boolean isHorizontal, boolean isPositiveDirection )
    {
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        sliceGenerator = new SliceGenerator( isHorizontal, isPositiveDirection );
    }

    /**
     * Volatile, so a value set by setTerminated on another thread is seen by the loops that check
     * it.
     */
    public volatile boolean terminated = false;

    /**
     * init with Layout should be called before use
     */

    public void init( Layout totalLayout, TextPaint textPaint, int slicePixelSize, PointF scale, int viewPixelWidth,
        int viewPixelHeight )
    {
        terminated = false;
        // Guards the divisions by scale in the generators: if either axis is at or below a tiny
        // threshold, both are reset to 1, changing the caller's PointF itself.
        if ( scale.x <= 0.0001 || scale.y <= 0.00001 )
        {
            scale.x = 1.0f;
            scale.y = 1.0f;
            Log.e( this.getClass().getSimpleName(), "invalid scale set " + scale + ", using 1.0" );
        }
        text = totalLayout.getText();

        this.slicePixelSize = slicePixelSize;
        this.scale = scale;
        this.viewPixelWidth = viewPixelWidth;
        this.viewPixelHeight = viewPixelHeight;
        if ( isHorizontal )
        {
            this.viewPixelSize = viewPixelWidth;
            // Positive uses text length minus 1, which SliceGeneratorHP clamps to its last block;
            // negative starts at block 0.
            textInitialPos = isPositiveDirection ? text.length() - 1 : 0;
        } else
        {
            this.viewPixelSize = viewPixelHeight;
            // Positive starts at the line count, which SliceGeneratorVP, given offset 0, treats as
            // its first slice.
            textInitialPos = isPositiveDirection ? totalLayout.getLineCount() : 0;
        }

        this.textPaint = textPaint;
        // Can only be true here if setTerminated ran on another thread after the reset above.
        if ( !( terminated ) )
        {
            sliceGenerator.init( totalLayout, slicePixelSize, scale, textPaint );
        }

    }

    public void generateInitialSlices()
    {
        if ( terminated )
        {
            return;
        }
        clearGeneratedSlices();
        // Reset so that addNext accepts slices again.
        allSlicesIndexed = false;

        if ( text.length() == 0 )
        {
            // Only this object's text field changes; the generator keeps what it read in init.
            text = " ";
        }
        TextSlice prevSlice;
        TextSlice newSlice;
        newSlice = allocateSlice();
        sliceGenerator.generate( newSlice, textInitialPos, 0 );
        newSlice.isFirstContent = true;
        addNext( newSlice );
        prevSlice = newSlice;
        // Generation continues until the slices cover the view plus two spare slices. With view
        // 1000 px and slice 256, it stops after 6 slices (1536 is at least 1512), unless content
        // ends earlier.
        int extraArea = 2 * slicePixelSize;
        int totalViewSize = slicePixelSize;
        while ( !( allSlicesIndexed ) && totalViewSize - viewPixelSize < extraArea )
        {
            if ( terminated )
            {
                return;
            }
            newSlice = generateNext( prevSlice );
            addNext( newSlice );
            prevSlice = newSlice;
            totalViewSize += slicePixelSize;
        }

        // Recounted from the list, since addNext may have appended padding slices when content
        // ended.
        totalViewSize = generatedSlices.size() * slicePixelSize;

        while ( totalViewSize < viewPixelSize + extraArea )
        {
            if ( terminated )
            {
                return;
            }
            newSlice = createEmptySlice();
            generatedSlices.add( newSlice );
            totalViewSize += slicePixelSize;
        }

        // Capacity equals the slice count; each rotation removes one slice for the one it adds, so
        // the count stays fixed.
        pipelineSlices = new CircularArray<TextSlice>( generatedSlices.size() );

        for ( int i = 0; i < generatedSlices.size(); i++ )
        {
            if ( terminated )
            {
                return;
            }
            TextSlice slice = generatedSlices.get( i );
            pipelineSlices.addLast( slice );
        }
    }

    /**
     * Empty slice with a zero-width empty layout. Its index is the position it takes when
     * appended, so callers must append it to generatedSlices right away.
     */
    public final TextSlice createEmptySlice()
    {
        TextSlice newSlice;
        newSlice = allocateSlice();
        newSlice.isEmpty = true;
        newSlice.layout = new StaticLayout( "", textPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
        newSlice.scale = this.scale;
        newSlice.sliceIndex = generatedSlices.size();
        return newSlice;

    }

    public final void clearGeneratedSlices()
    {
        int firstIndex = 0;
        for ( int i = firstIndex; i < generatedSlices.size(); i++ )
        {
            deallocateSlice( generatedSlices.get( i ) );
        }
        generatedSlices.clear();
    }

    public final void deallocateSlice( TextSlice slice )
    {
        slice.clear();
    }

    public final TextSlice allocateSlice()
    {
        return new TextSlice();
    }

    public List<TextSlice> generatedSlices = new LinkedList<TextSlice>();
    public CircularArray<TextSlice> pipelineSlices = null;

    /**
     * Copies under the pipelineSlices lock, the same one a rotation holds, so the copy does not
     * interleave with a rotation.
     */
    public void getPipelineSlices( CircularArray<TextSlice> slices )
    {
        synchronized ( pipelineSlices )
        {
            pipelineSlices.copy( slices );
        }
    }

    public CircularArray<TextSlice> getRenderingSlices()
    {

        synchronized ( pipelineSlices )
        {
            CircularArray<TextSlice> textSlices = new CircularArray<TextSlice>( pipelineSlices.size() );
            pipelineSlices.copy( textSlices );
            return textSlices;
        }
    }

    public static class SwitchedSlices
    {
        public TextSlice removedSlice;
        public TextSlice addedSlice;
    }

    public void switchPipelineSlice( SwitchedSlices switchedSlices )
    {
        if ( terminated )
        {
            return;
        }
        // Before content ends this generates a new slice; afterwards it returns the stored slice
        // that follows, wrapping to index 0.
        TextSlice lastSlice = pipelineSlices.getLast();
        TextSlice generatedSlice = generateNext( lastSlice );
        // Ignored by addNext once allSlicesIndexed is set.
        addNext( generatedSlice );
        // The same object comes back only when cycling returns lastSlice itself; then the pipeline
        // is left unchanged.
        if ( generatedSlice != lastSlice )
        {
            synchronized ( pipelineSlices )
            {
                switchedSlices.addedSlice = generatedSlice;
                // Both slices are marked unprepared inside the lock; onPrepareSlice then marks the
                // added one prepared outside it.
                generatedSlice.prepared = false;
                switchedSlices.removedSlice = pipelineSlices.popFirstAddLast( generatedSlice );
                switchedSlices.removedSlice.prepared = false;
            }
            onPrepareSlice( switchedSlices );
        }
    }

    /**
     * Hook run after each rotation; this version only sets the flag.
     */
    public void onPrepareSlice( SwitchedSlices switchedSlices )
    {
        switchedSlices.addedSlice.prepared = true;

    }

    // this method add to generated
    public final void addNext( TextSlice slice )
    {
        // After content has ended, slices handed back from the cycle are not added again.
        if ( allSlicesIndexed )
        {
            return;
        }
        slice.sliceIndex = generatedSlices.size();
        generatedSlices.add( slice );

        // A negative nextTextStart is the generators' end marker. The empty slices appended after
        // it give blank space before the cycle wraps back to slice 0.
        if ( slice.nextTextStart < 0 )
        {
            // text scrolling finished

            slice.nextTextStart = 0;
            slice.nextTextOffset = 0;
            allSlicesIndexed = true;
            slice.isLastContent = true;
            int totalViewSize = 0;
            int extraArea = 2 * slicePixelSize;
            // append empty slices covering the view plus two extra slices
            while ( totalViewSize < viewPixelSize + extraArea )
            {
                TextSlice newSlice = createEmptySlice();
                generatedSlices.add( newSlice );
                totalViewSize += slicePixelSize;
            }
        }
    }

    /**
     * Before the end, the generator makes a new slice resuming at the previous slice's next start
     * and offset. Afterwards the stored slice after prevSlice is returned by index, wrapping from
     * the last padding slice to slice 0.
     */
    public final TextSlice generateNext( TextSlice prevSlice )
    {
        if ( allSlicesIndexed )
        {
            int newSliceIndex = prevSlice.sliceIndex + 1;
            if ( newSliceIndex >= generatedSlices.size() )
            {
                newSliceIndex = 0;
            }
            return generatedSlices.get( newSliceIndex );
        } else
        {
            TextSlice slice = allocateSlice();
            sliceGenerator.generate( slice, prevSlice.nextTextStart, prevSlice.nextTextOffset );

            return slice;
        }
    }

    public int getSlicePixelSize()
    {
        return slicePixelSize;
    }

    /**
     * Also passed on to the generator, whose horizontal variants check the flag inside their block
     * loops and return early.
     */
    public void setTerminated()
    {
        terminated = true;
        if ( sliceGenerator != null )
        {
            sliceGenerator.setTerminated();
        }
    }
}
