/*
 * A SpannableString whose getSpans results are kept per query in a SpanCache that any setSpan or
 * removeSpan discards. Queries for SpanWatcher or TextWatcher skip the cache and always get an
 * empty array, so listeners attached as spans are never reported.
 */
package com.evbetia.player.platform.impl.text;

import android.text.SpanWatcher;
import android.text.SpannableString;
import android.text.TextWatcher;

public class QueryCachingSpannableString
               extends
                   SpannableString
{
    public SpanWatcher[]                                   emptySpanWatchers;
    public TextWatcher[]                                   emptyTextWatchers;
    public QueryCachingSpannableStringBuilder.SpanCache    spanCache;
    public boolean                                         cacheEnabled = true;
    public boolean                                         enableWatchers = false;

    public QueryCachingSpannableString( CharSequence source )
    {
        super( source );
    }

    @Override
    public <T> T[] getSpans( int start, int end, Class<T> kind )
    {
        if( kind == SpanWatcher.class )
        {
            if( emptySpanWatchers == null )
            {
                emptySpanWatchers = new SpanWatcher[0];
            }
            // Created once per instance and returned on every later watcher query.
            return (T[]) emptySpanWatchers;
        }
        else if( kind == TextWatcher.class )
        {
            if( emptyTextWatchers == null )
            {
                emptyTextWatchers = new TextWatcher[0];
            }
            return (T[]) emptyTextWatchers;
        }
        if( spanCache == null )
        {
            spanCache = new QueryCachingSpannableStringBuilder.SpanCache();
        }
        // A hit returns the same array instance as the first query with these arguments.
        T[] result = spanCache.get( start, end, kind );
        if( result == null )
        {
            result = super.getSpans( start, end, kind );
            spanCache.put( start, end, kind, result );
        }
        return result;
    }

    @Override
    public void setSpan( Object what, int start, int end, int flags )
    {
        super.setSpan( what, start, end, flags );
        // Dropping the whole cache on any change keeps results consistent; the next query rebuilds
        // it.
        spanCache = null;
    }

    @Override
    public void removeSpan( Object what )
    {
        super.removeSpan( what );
        // Removal invalidates the cache the same way, so a removed span is not returned by a later
        // query.
        spanCache = null;
    }
}
