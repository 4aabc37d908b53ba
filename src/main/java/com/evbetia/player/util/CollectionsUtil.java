/*
 * Static helpers that create collections, check emptiness with null counted as empty, and format
 * maps for the log.
 */
package com.evbetia.player.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionsUtil {
    private CollectionsUtil() {
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    @SafeVarargs
    public static <T> Set<T> immutableSet(T... items) {
        // LinkedHashSet keeps first-seen order and drops duplicates, so (a, b, a) gives {a, b};
        // the wrapper rejects changes.
        return Collections.unmodifiableSet(new LinkedHashSet<T>(Arrays.asList(items)));
    }

    /**
     * One line of "key=value" entries for the log; "null" for no map.
     */
    public static String getLogLine(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Entries follow the map's own iteration order, e.g. {x=1, y=2} gives x=1, y=2; an
            // empty map gives no text.
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
