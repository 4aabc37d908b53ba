package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

//text start at bottom and goes up
class SliceGeneratorVP extends SliceGeneratorV
    implements ISliceGenerator
{
    public SliceGeneratorVP()
    {
        super();
    }

    @Override
    public void generate( TextSlice textSlice, int textPos, float textOffsetY )
    {
        float sliceHeight = (float) ( slicePixelSize ) / scale.y;
        textSlice.textStart = textPos;
        textSlice.textEnd = totalLayout.getLineCount();
        
        // An offset of 0 at the pipeline's start position (the line count) is taken as the first
        // slice, so the layout's bottom is aligned with the slice bottom.
        if ( textOffsetY == 0 && textPos == totalLayout.getLineCount() )
        {
            textOffsetY = -textTotalHeight + sliceHeight;
        }
        textSlice.textOffsetY = textOffsetY;

        textSlice.scale = scale;
        textSlice.layout = totalLayout;
        // Each next slice moves the layout down to show earlier lines. E.g. height 300, slice 256
        // gives offsets -44 then 212. The second slice ends the content, which starts at ceil(212
        // * scale.y).
        float nextTextOffsetY = textOffsetY + sliceHeight;
        textSlice.nextTextOffset = nextTextOffsetY;
        textSlice.nextTextStart = textPos + 1;

        // Equivalent to textOffsetY >= 0: the layout top lies inside this slice.
        if ( nextTextOffsetY >= sliceHeight )
        {
            textSlice.nextTextStart = -1;
            textSlice.contentPixelBoundary = (int) Math.ceil( ( textOffsetY ) * scale.y );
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
