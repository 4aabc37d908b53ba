package com.evbetia.player.platform.impl.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.platform.PlatformImpl;

/**
 * Applies either a fixed Typeface or one resolved from a FontHolder each time the span is applied.
 */
public class CustomTypefaceSpan
                extends
                    MetricAffectingSpan
{
    public Typeface   typeface;
    public FontHolder typefaceHolder;

    public CustomTypefaceSpan( Typeface typeface )
    {
        this.typeface = typeface;
    }

    public CustomTypefaceSpan( FontHolder typefaceHolder )
    {
        this.typefaceHolder = typefaceHolder;
    }

    @Override
    public void updateDrawState( TextPaint drawState )
    {
        apply( drawState );
    }

    @Override
    public void updateMeasureState( TextPaint paint )
    {
        apply( paint );
    }

    /**
     * Runs for both measuring and drawing, so text metrics and rendering see the same paint
     * settings.
     */
    public final void apply( Paint paint )
    {
        // settings for better quality rendering
        paint.setSubpixelText( true );
        paint.setHinting( Paint.HINTING_ON );
        paint.setDither( true );
        paint.setLinearText( true );
        paint.setAntiAlias( true );
        // reassign typeface to textPaint so we can set boldness on exact font with bold faces (bold and bold italics)
        Typeface tf = getTypeface();
        if( tf != null )
        {
            Typeface oldTypeface = paint.getTypeface();
            int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
            // bitwise AND with NOT (style of regular typeface)
            int fake = oldStyle & ~tf.getStyle();
            // bold flag coming from Spannable or HTML text
            if( ( fake & Typeface.BOLD ) != 0 )
            {
                paint.setFakeBoldText( true );
            }
            // italic flag coming from Spannable or HTML text
            if( ( fake & Typeface.ITALIC ) != 0 )
            {
                // Italic is synthesized by skewing, only when the chosen font has no italic of its
                // own.
                paint.setTextSkewX( -0.25f );
            }
            paint.setTypeface( tf );
        }
        else
        {
            // The missing-typeface warnings are written only when debug logging is on for this
            // span.
            if( AppContext.logger()
                            .isDebug( this ) )
            {
                if( typefaceHolder == null )
                {
                    AppContext.logger()
                                    .warn( this, "no typeface loaded for span, using default" );
                }
                else
                {
                    AppContext.logger()
                                    .warn( this, "no typeface '" + typefaceHolder.getFamilyName() + "' loaded for span, using default" );
                }
            }
        }
    }

    /**
     * A holder is resolved again on every call; the result is not stored in typeface.
     */
    public Typeface getTypeface()
    {
        // If typeface is already set, that will be used
        // if typeface is not Set, that will try to create this typeface
        return typeface != null ? typeface : typefaceHolder != null ? PlatformImpl.getTypeface( typefaceHolder ) : null;
    }

    public FontHolder getTypefaceHolder()
    {
        return typefaceHolder;
    }
}
