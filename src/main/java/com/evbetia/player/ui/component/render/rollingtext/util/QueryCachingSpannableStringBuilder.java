package com.evbetia.player.ui.component.render.rollingtext.util;

import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder variant of the span query cache. Any change to the text or spans clears the cache.
 */
public class QueryCachingSpannableStringBuilder extends SpannableStringBuilder {
    SpanCache spanCache = new SpanCache();

    boolean cacheEnabled = true;
    boolean enableWatchers = false;

    SpanWatcher[] emptySpanWatchers = new SpanWatcher[0];
    TextWatcher[] emptyTextWatchers = new TextWatcher[0];

    public QueryCachingSpannableStringBuilder() {
    }

    public QueryCachingSpannableStringBuilder(CharSequence text, int start, int end) {
        super(text, start, end);
    }

    public QueryCachingSpannableStringBuilder(CharSequence text) {
        super(text);
    }

    @Override
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {

        // Watcher lookups bypass the cache and always return the shared empty arrays.
        if (kind == SpanWatcher.class) {
            return (T[])emptySpanWatchers;
        }
        if (kind == TextWatcher.class) {
            return (T[])emptyTextWatchers;
        }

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

    /**
     * Two-level index: queryStart, then queryEnd, then span kind, mapping to the result array.
     * Lookups never fall back to overlapping ranges; only exact start and end pairs hit.
     */
    public static class SpanCache {
        SparseArray<SparseArray<Map<Class<?>, Object>>> queryCache = new SparseArray<>();

        public <T> void put(int queryStart, int queryEnd, Class<T> kind, T[] value) {
            SparseArray<Map<Class<?>, Object>> entry = queryCache.get(queryStart);
            if (entry == null) {
                entry = new SparseArray<>(10);
                queryCache.put(queryStart, entry);
            }
            Map<Class<?>, Object> map = entry.get(queryEnd);
            if (map == null) {
                map = new HashMap<>(5);
                entry.put(queryEnd, map);
            }

            // Overwrites any earlier result stored for the same start, end and kind.
            map.put(kind, value);
        }

        public <T> T[] get(int queryStart, int queryEnd, Class<T> kind) {
            SparseArray<Map<Class<?>, Object>> entry = queryCache.get(queryStart);
            if (entry != null) {
                Map<Class<?>, Object> map = entry.get(queryEnd);
                if (map != null) {
                    // Unchecked cast holds because put stores arrays only under their own kind.
                    return (T[])map.get(kind);
                }
            }
            return null;
        }
    }

}
