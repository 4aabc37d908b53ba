/*
 * Fills a slice for vertical scrolling where text moves up through successive slices. Each slice
 * draws the whole layout shifted by textOffsetY, and the next slice's offset is one slice height
 * lower. textPos is only a running counter here, not a line index.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

//text start at top and goes down
class SliceGeneratorVN extends SliceGeneratorV
    implements ISliceGenerator
{
    public SliceGeneratorVN()
    {
        super();
    }

    @Override
    public void generate( TextSlice textSlice, int textPos, float textOffsetY )
    {
        float sliceSize = (float) ( slicePixelSize ) / scale.y;
        textSlice.textStart = textPos;
        textSlice.textEnd = totalLayout.getLineCount();
        textSlice.textOffsetY = textOffsetY;
        textSlice.scale = scale;
        textSlice.layout = totalLayout;
        float nextTextOffsetY = textOffsetY - sliceSize;
        textSlice.nextTextOffset = nextTextOffsetY;
        textSlice.nextTextStart = textPos + 1;

        // Content ends once the layout's bottom lies above the next slice; the boundary is where
        // that bottom falls in this slice, e.g. offset -300, height 350 and scale.y 1 give 50.
        if ( nextTextOffsetY <= -textTotalHeight )
        {
            textSlice.nextTextStart = -1;
            textSlice.contentPixelBoundary = (int) Math.ceil( ( textOffsetY + textTotalHeight ) * scale.y );
        } else
        {
            textSlice.contentPixelBoundary = slicePixelSize;
        }

    }

    @Override
    public void setTerminated()
    {
        terminated = true;
    }
}
