/*
 * Picks one of four concrete slice generators from the axis and direction flags, then forwards
 * init, generate and setTerminated to it unchanged. Horizontal positive selects SliceGeneratorHP,
 * horizontal negative SliceGeneratorHN, vertical negative SliceGeneratorVN and vertical positive
 * SliceGeneratorVP. The choice is fixed at construction, so a different direction needs a new
 * instance.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public class SliceGenerator
    implements ISliceGenerator
{
    public boolean isHorizontal;
    public boolean isPositiveDirection;
    /**
     * Chosen once in the constructor; the flag fields are not read again, so assigning them later
     * does not switch the delegate.
     */
    public ISliceGenerator sliceGenerator;

    public SliceGenerator( boolean isHorizontal, boolean isPositiveDirection )
    {
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        if ( isHorizontal )
        {
            if ( !isPositiveDirection )
            {
                sliceGenerator = new SliceGeneratorHN();
            } else
            {
                sliceGenerator = new SliceGeneratorHP();
            }
        } else
        {
            if ( !isPositiveDirection )
            {
                sliceGenerator = new SliceGeneratorVN();
            } else
            {
                sliceGenerator = new SliceGeneratorVP();
            }
        }
    }

    @Override
    public void init( Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint )
    {
        // Must run before generate, since each delegate reads the layout, scale and slice size
        // stored here.
        sliceGenerator.init( totalLayout, slicePixelSize, scale, textPaint );
    }

    /**
     * The third argument is the offset along the scroll direction. Horizontal generators use it as
     * an x offset.
     */
    @Override
    public void generate( TextSlice textSlice, int textPos, float textOffset )
    {
        sliceGenerator.generate( textSlice, textPos, textOffset );
    }

    public ISliceGenerator getSliceGenerator()
    {
        return sliceGenerator;
    }

    public boolean isHorizontal()
    {
        return isHorizontal;
    }

    public boolean isPositiveDirection()
    {
        return isPositiveDirection;
    }

    @Override
    public void setTerminated()
    {
        sliceGenerator.setTerminated();
    }

}
