/*
 * Builds styled Android text for the layout code. FormattedTextImpl (a mutable
 * SpannableStringBuilder) and the nested FormattedStringImpl (a QueryCachingSpannableString) turn
 * each formatting call into a span over start to end. Both pass incoming text through
 * preprocessText and add line-height spans based on layoutVersion. From version 4, joining hyphens
 * get break points and font sizes get a default 1.2 line height. Typefaces come from the
 * FontManager first, then from a process-wide cache keyed by name and style, which tries a cached
 * .ttf file before a system typeface.
 */
package com.evbetia.player.platform.impl.text;

import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.PlatformImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormattedTextImpl
                extends
                    SpannableStringBuilder
                implements
                    IFormattedText
{
    /**
     * These four values are what setAlign accepts; any other string, including null, adds no
     * alignment span.
     */
    public static final String                        ALIGN_LEFT    = "left";
    public static final String                        ALIGN_RIGHT   = "right";
    public static final String                        ALIGN_JUSTIFY = "justify";
    public static final String                        ALIGN_CENTER  = "center";
    /**
     * Shared by all callers and guarded by its own lock. Each entry is stored under the given name
     * and under its lowercase form, each followed by the style.
     */
    public static final Map<String, TypefaceEntry>    typefaceCache = new HashMap<String, TypefaceEntry>();
    /**
     * Multiplier on the font size, so a 20 px font gets a 24 px line height.
     */
    public static final float                         lineHeightDefault = 1.2f;
    /**
     * Matches a hyphen only between two word characters: "well-known" and "2-3" match, while "- x"
     * and a trailing "-" do not.
     */
    public static final Pattern                       JOINED_HYPHEN = Pattern.compile( "(?<=\\w)-(?=\\w)" );
    /**
     * Fixed at construction. A value of 4 or more turns on hyphen break points and line-height
     * spans.
     */
    public final int                                  layoutVersion;

    public FormattedTextImpl( CharSequence text, int layoutVersion )
    {
        // The text is preprocessed before the builder copies it. Only a String is rewritten; any
        // other CharSequence is copied unchanged.
        super( preprocessText( text, layoutVersion ) );
        this.layoutVersion = layoutVersion;
    }

    public FormattedTextImpl( int layoutVersion )
    {
        super();
        this.layoutVersion = layoutVersion;
    }

    @Override
    public int getLayoutVersion()
    {
        return layoutVersion;
    }

    @Override
    public IFormattedText insertAt( int start, CharSequence text )
    {
        // Inserted text gets the same hyphen handling as constructor text, so the result does not
        // depend on when the text arrived.
        super.insert( start, preprocessText( text, layoutVersion ) );
        return this;
    }

    @Override
    public IFormattedText replaceAt( int start, int end, CharSequence text )
    {
        super.replace( start, end, preprocessText( text, layoutVersion ) );
        return this;
    }

    @Override
    public void setTextColor( int color, int start, int end )
    {
        setSpan( new ForegroundColorSpan( GraphicsUtil.getColorValue( color, 1.0f ) ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    }

    @Override
    public void setTextColor( int color, float opacity, int start, int end )
    {
        setSpan( new ForegroundColorSpan( GraphicsUtil.getColorValue( color, opacity ) ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    }

    @Override
    public void setFontSize( float size, int start, int end )
    {
        // Adds two spans over one range: the size itself and, from version 4, a line height of 1.2
        // times that size (size 10 gives 12).
        setSpan( new FontSizeSpan( size ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        if( layoutVersion >= 4 )
        {
            setSpan( new TextLineHeightSpan( size, lineHeightDefault * size, start, end ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
    }

    @Override
    public void setFontFamily( String typefaceName, boolean bold, boolean italic, FontManager fontManager, int start, int end )
    {
        setSpan( createTypefaceSpan( typefaceName, bold, italic, fontManager ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    }

    @Override
    public void setUnderline( int start, int end )
    {
        setSpan( new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    }

    @Override
    public void setTextStyle( boolean bold, boolean italic, int start, int end )
    {
        setSpan( new StyleSpan( getTypefaceFontStyle( bold, italic ) ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    }

    @Override
    public void setAlign( String align, boolean rtlMode, int start, int end )
    {
        // Delegates to the static form, so FormattedStringImpl shares the same mapping.
        setAlign( this, align, rtlMode, start, end );
    }

    /**
     * Layout.Alignment is relative to text direction, so in rtlMode "left" maps to ALIGN_OPPOSITE
     * and "right" to ALIGN_NORMAL, which keeps the visual side. "justify" is stored as
     * ALIGN_NORMAL, the same as start alignment.
     */
    public static void setAlign( Spannable spannable, String align, boolean rtlMode, int start, int end )
    {
        if( ALIGN_CENTER.equals( align ) )
        {
            spannable.setSpan( new AlignmentSpan.Standard( Alignment.ALIGN_CENTER ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if( (ALIGN_LEFT.equals( align ) && !rtlMode) || (ALIGN_RIGHT.equals( align ) && rtlMode) )
        {
            spannable.setSpan( new AlignmentSpan.Standard( Alignment.ALIGN_NORMAL ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if( (ALIGN_RIGHT.equals( align ) && !rtlMode) || (ALIGN_LEFT.equals( align ) && rtlMode) )
        {
            spannable.setSpan( new AlignmentSpan.Standard( Alignment.ALIGN_OPPOSITE ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if( ALIGN_JUSTIFY.equals( align ) )
        {
            spannable.setSpan( new AlignmentSpan.Standard( Alignment.ALIGN_NORMAL ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
    }

    @Override
    public IFormattedString.FormatRenderBlock createRenderBlock( CharSequence text, int start, int end )
    {
        Spannable stringSpannable = new QueryCachingSpannableString( text );
        IFormattedString.FormatRenderBlock renderBlock = new IFormattedString.FormatRenderBlock( stringSpannable, start, end );
        // The block is stored as a span over its range, which is how getRenderBlocks finds it
        // later. Its text is wrapped in its own caching spannable.
        setSpan( renderBlock, start, end, 0 );
        return renderBlock;
    }

    @Override
    public IFormattedString.FormatRenderBlock[] getRenderBlocks()
    {
        // Returns every render block in the whole text, in the order getSpans gives.
        return getSpans( 0, length(), IFormattedString.FormatRenderBlock.class );
    }

    /**
     * Same formatting rules as the outer class, each repeated in its own method. Changing one copy
     * without the other makes the two types format differently.
     */
    public static class FormattedStringImpl
                    extends
                        QueryCachingSpannableString
                    implements
                        IFormattedString
    {
        public final int layoutVersion;

        public FormattedStringImpl( CharSequence text, int layoutVersion )
        {
            // Preprocessed the same way as FormattedTextImpl's constructor text.
            super( preprocessText( text, layoutVersion ) );
            this.layoutVersion = layoutVersion;
        }

        @Override
        public int getLayoutVersion()
        {
            return layoutVersion;
        }

        @Override
        public void setTextColor( int color, int start, int end )
        {
            setSpan( new ForegroundColorSpan( GraphicsUtil.getColorValue( color, 1.0f ) ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        @Override
        public void setTextColor( int color, float opacity, int start, int end )
        {
            setSpan( new ForegroundColorSpan( GraphicsUtil.getColorValue( color, opacity ) ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        @Override
        public void setFontSize( float size, int start, int end )
        {
            setSpan( new FontSizeSpan( size ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            if( layoutVersion >= 4 )
            {
                setSpan( new TextLineHeightSpan( size, lineHeightDefault * size, start, end ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }

        @Override
        public void setFontFamily( String typefaceName, boolean bold, boolean italic, FontManager fontManager, int start, int end )
        {
            setSpan( createTypefaceSpan( typefaceName, bold, italic, fontManager ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        @Override
        public void setUnderline( int start, int end )
        {
            setSpan( new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        @Override
        public void setTextStyle( boolean bold, boolean italic, int start, int end )
        {
            setSpan( new StyleSpan( getTypefaceFontStyle( bold, italic ) ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        @Override
        public void setAlign( String align, boolean rtlMode, int start, int end )
        {
            FormattedTextImpl.setAlign( this, align, rtlMode, start, end );
        }

        @Override
        public FormatRenderBlock[] getRenderBlocks()
        {
            // This query goes through the span cache, which each setSpan call here discards.
            return getSpans( 0, length(), FormatRenderBlock.class );
        }

        @Override
        public FormatRenderBlock createRenderBlock( CharSequence text, int start, int end )
        {
            Spannable stringSpannable = new QueryCachingSpannableString( text );
            FormatRenderBlock renderBlock = new FormatRenderBlock( stringSpannable, start, end );
            setSpan( renderBlock, start, end, 0 );
            return renderBlock;
        }
    }

    /**
     * Combines the flags into Typeface constants: bold and italic give BOLD_ITALIC (3), bold alone
     * BOLD (1), italic alone ITALIC (2), and neither NORMAL (0).
     */
    public static int getTypefaceFontStyle( boolean bold, boolean italic )
    {
        if( bold )
        {
            if( italic )
            {
                return Typeface.BOLD_ITALIC;
            }
            return Typeface.BOLD;
        }
        if( italic )
        {
            return Typeface.ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * Looks for name.ttf in the font cache, then the lowercase name with .ttf, and otherwise falls
     * back to a system typeface with that name in the given style. The result is cached by name
     * and style, so each style of a family gets its own fallback.
     */
    public static Typeface createCustomTypeface( String name, boolean bold, boolean italic )
    {
        TypefaceEntry cacheEntry;
        final int style = getTypefaceFontStyle( bold, italic );
        // For example, bold italic "Roboto" gets the key "Roboto/3".
        final String key = name + "/" + style;
        // The map lock is held only to find or insert the entry. Loading happens under the entry's
        // own lock, so loading one font does not block lookups of others, and two threads asking
        // for the same key load it once.
        synchronized( typefaceCache )
        {
            cacheEntry = typefaceCache.get( key );
            if( cacheEntry == null )
            {
                cacheEntry = new TypefaceEntry();
                typefaceCache.put( key, cacheEntry );
                // For example, bold "Arial" is stored under both "Arial/1" and "arial/1", so a
                // later lowercase lookup shares this entry.
                typefaceCache.put( name.toLowerCase( Locale.ENGLISH ) + "/" + style, cacheEntry );
            }
        }
        synchronized( cacheEntry )
        {
            // A null typeface means not yet loaded. Once one is set, later calls return it without
            // touching the file system.
            if( cacheEntry.getTypeface() == null )
            {
                File fontFile = AppContext.getInstance()
                                .getCacheManager()
                                .getLocalFont( name + ".ttf" );
                AppContext.logger()
                                .info( FormattedTextImpl.class, "trying font " + name + " in " + fontFile );
                // Retries with the lowercase file name, so "Arial.ttf" is tried before
                // "arial.ttf".
                if( !fontFile.exists() )
                {
                    fontFile = AppContext.getInstance()
                                    .getCacheManager()
                                    .getLocalFont( name.toLowerCase( Locale.ENGLISH ) + ".ttf" );
                    AppContext.logger()
                                    .info( FormattedTextImpl.class, "trying font " + name + " in " + fontFile );
                }
                if( fontFile.exists() )
                {
                    AppContext.logger()
                                    .info( FormattedTextImpl.class, "loading custom font file " + fontFile + " for font " + name );
                    cacheEntry.setTypeface( Typeface.createFromFile( fontFile ) );
                }
                else
                {
                    AppContext.logger()
                                    .error( FormattedTextImpl.class, "no custom font file for font " + name );
                    // The system fallback uses the requested style and is cached like a loaded
                    // file. A font file added to the cache later is not picked up for this key.
                    cacheEntry.setTypeface( Typeface.create( name, style ) );
                }
            }
            return cacheEntry.getTypeface();
        }
    }

    /**
     * A FontManager font wins. Otherwise the cached custom or system typeface is used, and a plain
     * TypefaceSpan by name only if that lookup returns null. A null family becomes "Arial", and
     * fontManager must not be null.
     */
    public static MetricAffectingSpan createTypefaceSpan( String familyName, boolean bold, boolean italic, FontManager fontManager )
    {
        if( familyName == null )
        {
            familyName = "Arial";
        }
        final FontElement fontElement = fontManager.getFont( familyName, bold, italic );
        MetricAffectingSpan span;
        Typeface typeface;
        if( fontElement == null )
        {
            typeface = createCustomTypeface( familyName, bold, italic );
            if( typeface == null )
            {
                span = new TypefaceSpan( familyName );
            }
            else
            {
                span = new CustomTypefaceSpan( typeface );
            }
        }
        else
        {
            span = new CustomTypefaceSpan( fontElement.getFont() );
        }
        return span;
    }

    /**
     * Unlike createTypefaceSpan, this resolves the FontManager font right away. It falls back to
     * the cached custom typeface both when there is no font element and when resolution gives
     * null, logging a warning in each case. Parameters come italic first, but lookups receive them
     * in bold, italic order.
     */
    public static Typeface createTypeface( String familyName, boolean italic, boolean bold, FontManager fontManager )
    {
        if( familyName == null )
        {
            familyName = "Arial";
        }
        final FontElement fontElement = fontManager.getFont( familyName, bold, italic );
        if( fontElement != null )
        {
            final Typeface typeface = PlatformImpl.getTypeface( fontElement.getFont() );
            if( typeface != null )
            {
                return typeface;
            }
            else
            {
                AppContext.logger()
                                .warn( FormattedTextImpl.class, "no typeface loaded for font " + fontElement.getFont()
                                                .getFamilyName() );
            }
        }
        else
        {
            AppContext.logger()
                            .warn( FormattedTextImpl.class, "no font element for font " + familyName );
        }
        return createCustomTypeface( familyName, bold, italic );
    }

    public static CharSequence preprocessText( CharSequence text, int layoutVersion )
    {
        // allow line breaks after hyphens joining words
        if( layoutVersion >= 4 && text instanceof String )
        {
            String stringText = (String) text;
            if( stringText.indexOf( '-' ) >= 0 )
            {
                final Matcher matcher = JOINED_HYPHEN.matcher( stringText );
                text = matcher.replaceAll( "-\u200b" );
            }
        }
        return text;
    }

    /**
     * A mutable holder lets the map hand out the entry before its typeface exists. Both key
     * spellings point to one holder, so loading under one key fills the other.
     */
    public static class TypefaceEntry
    {
        public Typeface typeface;

        public Typeface getTypeface()
        {
            return typeface;
        }

        public void setTypeface( Typeface typeface )
        {
            this.typeface = typeface;
        }
    }
}
