/*
 * Extends SpannableStringBuilder to answer getSpans from a SpanCache keyed by query start, query
 * end and span class; the base class is asked only on a miss, and its answer is stored.
 * SpanWatcher and TextWatcher queries get empty arrays created once per builder.
 * QueryCachingSpannableString uses the same SpanCache.
 */
package com.evbetia.player.ui.component.render.rollingtext.util;

import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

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

        if (kind == SpanWatcher.class) {
            return (T[])emptySpanWatchers;
        }
        if (kind == TextWatcher.class) {
            return (T[])emptyTextWatchers;
        }

        // On a hit, every caller with that key gets the same array, so callers must not modify it.
        T[] result = spanCache.get(queryStart, queryEnd, kind);

        if (result == null) {
            result = super.getSpans(queryStart, queryEnd, kind);
            spanCache.put(queryStart, queryEnd, kind, result);
        }

        return result;

    }

    public static class SpanCache {
        /**
         * Two levels of SparseArray, indexed by start and then by end, lead to a map from span
         * class to the cached array. The array is stored as Object because its element type
         * depends on the class.
         */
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

            map.put(kind, value);
        }

        /**
         * Returns null when any level has no entry, and callers treat that as a miss. A cached
         * zero-length array is non-null and counts as a hit, so empty results are not queried
         * again.
         */
        public <T> T[] get(int queryStart, int queryEnd, Class<T> kind) {
            SparseArray<Map<Class<?>, Object>> entry = queryCache.get(queryStart);
            if (entry != null) {
                Map<Class<?>, Object> map = entry.get(queryEnd);
                if (map != null) {
                    return (T[])map.get(kind);
                }
            }
            return null;
        }
    }

}
