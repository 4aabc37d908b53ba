/*
 * Caches the span arrays returned by getSpans, keyed by query start, end and span class, so a
 * repeated identical query skips the native lookup. Every text edit, span addition, span removal
 * and span clear empties the whole cache. SpanWatcher and TextWatcher queries are answered with
 * shared empty arrays and never reach the cache or the superclass.
 */
package com.evbetia.player.platform.impl.text;

import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides reduction of native Android {@link android.text.Spanned#getSpans(int, int, Class)} calls by caching
 * returned span arrays.
 */
public class QueryCachingSpannableStringBuilder extends SpannableStringBuilder {

    public SpanCache spanCache = new SpanCache();
    public boolean cacheEnabled = true;
    public boolean enableWatchers = false;

    public SpanWatcher[] emptySpanWatchers = new SpanWatcher[0];
    public TextWatcher[] emptyTextWatchers = new TextWatcher[0];

    public QueryCachingSpannableStringBuilder() { }

    public QueryCachingSpannableStringBuilder(CharSequence text, int start, int end) {
        super(text, start, end);
    }

    public QueryCachingSpannableStringBuilder(CharSequence text) {
        super(text);
    }

    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
        // Watcher queries short-circuit here, so any attached watchers are not reported through
        // getSpans.
        if (kind == SpanWatcher.class) {
            //noinspection unchecked
            return (T[]) emptySpanWatchers;
        }
        if (kind == TextWatcher.class) {
            //noinspection unchecked
            return (T[]) emptyTextWatchers;
        }

        // A hit returns the same array instance stored earlier, so callers share it. For example,
        // calling getSpans(0, 5, X) twice with no mutation in between makes one native call and
        // returns the identical array both times.
        T[] result = spanCache.get(queryStart, queryEnd, kind);
        if (result == null) {
            result = super.getSpans(queryStart, queryEnd, kind);
            spanCache.put(queryStart, queryEnd, kind, result);
        }
        return result;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        SpannableStringBuilder ret = super.replace(start, end, tb, tbstart, tbend);
        // Cleared after the edit because span positions shift with the text, so arrays keyed by
        // the old offsets no longer match the new content.
        invalidateCache();
        return ret;
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
        invalidateCache();
    }

    @Override
    public void removeSpan(Object what) {
        super.removeSpan(what);
        invalidateCache();
    }

    @Override
    public void clearSpans() {
        super.clearSpans();
        invalidateCache();
    }

    // May run from the superclass constructor, before spanCache is assigned.
    private void invalidateCache() {
        if (spanCache != null) {
            spanCache.queryCache.clear();
        }
    }

    public static class SpanCache {
        /**
         * Three levels: start offset, then end offset, then span class; each value is a T[] held
         * as Object.
         */
        public SparseArray<SparseArray<Map<Class<?>, Object>>> queryCache = new SparseArray<>();

        public <T> void put(int start, int end, Class<T> cls, T[] spans) {

            // Inner levels are created lazily on first put for that start or end pair.
            SparseArray<Map<Class<?>, Object>> startMap = queryCache.get(start);
            if (startMap == null) {
                startMap = new SparseArray<>(10);
                queryCache.put(start, startMap);
            }

            Map<Class<?>, Object> endMap = startMap.get(end);
            if (endMap == null) {
                endMap = new HashMap<>(5);
                startMap.put(end, endMap);
            }
            endMap.put(cls, spans);
        }

        // may return null
        public <T> T[] get(int start, int end, Class<T> cls) {
            // Null means a miss at any level; a stored empty array is non-null and still counts as
            // a hit.
            SparseArray<Map<Class<?>, Object>> startMap = queryCache.get(start);
            if (startMap != null) {
                Map<Class<?>, Object> endMap = startMap.get(end);
                if (endMap != null) {
                    //noinspection unchecked
                    return (T[]) endMap.get(cls);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

}
