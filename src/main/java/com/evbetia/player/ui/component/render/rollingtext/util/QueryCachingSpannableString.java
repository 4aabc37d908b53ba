/*
 * Wraps SpannableString so that repeated getSpans queries for the same range and span type return
 * a cached array instead of searching the spans again. SpanWatcher and TextWatcher spans are never
 * reported. The cache is built on the first query and dropped whenever a span is added or removed,
 * so the next query rebuilds it from the current spans.
 */
package com.evbetia.player.ui.component.render.rollingtext.util;

import android.text.SpanWatcher;
import android.text.SpannableString;
import android.text.TextWatcher;

public class QueryCachingSpannableString extends SpannableString {
    QueryCachingSpannableStringBuilder.SpanCache spanCache;

    boolean cacheEnabled = true;
    boolean enableWatchers = false;

    SpanWatcher[] emptySpanWatchers;
    TextWatcher[] emptyTextWatchers;

    ThreadLocal<CountHolder> getFlagCount = new ThreadLocal<CountHolder>(){
        @Override
        protected CountHolder initialValue() {
            return new CountHolder();
        }
    };

    public QueryCachingSpannableString(CharSequence source) {
        super(source);
    }

    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
        // Watcher queries always get a shared zero-length array, whatever spans were set.
        if (kind == SpanWatcher.class) {
            if (emptySpanWatchers == null) {
                emptySpanWatchers = new SpanWatcher[0];
            }

            return (T[]) emptySpanWatchers;
        }
        if (kind == TextWatcher.class) {
            if (emptyTextWatchers == null) {
                emptyTextWatchers = new TextWatcher[0];
            }

            return (T[]) emptyTextWatchers;
        }

        if (spanCache == null) {
            spanCache = new QueryCachingSpannableStringBuilder.SpanCache();
        }

        // A cache hit returns the same array instance as earlier calls with the same start, end
        // and kind, so callers must not change its contents.
        T[] result = spanCache.get(queryStart, queryEnd, kind);

        if (result == null) {
            result = super.getSpans(queryStart, queryEnd, kind);
            spanCache.put(queryStart, queryEnd, kind, result);
        }

        return result;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
        spanCache = null;
    }

    @Override
    public void removeSpan(Object what) {
        super.removeSpan(what);
        spanCache = null;
    }

    static class CountHolder {
        int count = 0;

        /**
         * Returns the count before incrementing, so the first call gives 0.
         */
        public int inc() {
            return count++;
        }
    }
}
