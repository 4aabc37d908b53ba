/*
 * Tracks per-name last-modified timestamps that a server reports in the "Cr-Content-Last-Updated"
 * response header. parseModHeaders turns a header like "a=100,b=200" into a name-to-time map, and
 * appendHeaderContent writes the same "name=value," form. updateModified merges such maps and
 * keeps only strictly newer times. ModifiedCache holds one map guarded by its own monitor. It
 * loads the map from the app's cache manager under cacheKey when constructed, and setAndSave hands
 * a Properties-format copy back to the update manager to be stored.
 */
package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SimpleProperties;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.util.Objects;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

class ContentModifiedHeadersHandlerUtil {

    /**
     * The modified map is the monitor for merges, replacement and the snapshot taken when saving,
     * so a saved snapshot never holds a half-applied merge.
     */
    public static class ModifiedCache {
        final ObjectLogger logger;
        private final Map<String, Long> modified;
        final IAppContext appContext;
        final String cacheKey;
        public ModifiedCache(IAppContext appContext, String cacheKey, ObjectLogger logger) {
            this.logger = logger;
            this.appContext = appContext;
            this.cacheKey = cacheKey;
            // The map is read from the cache once, here; a missing or unreadable cache entry gives
            // an empty map.
            modified = loadModified();
        }
        /**
         * Changes stay in memory only; only setAndSave writes to the cache.
         */
        public boolean updateFrom(Map<String, Long> m, boolean allowAdd, @Nullable Map<String, String> updated) {
            synchronized (modified) {
                return updateModified(modified, m, allowAdd, updated);
            }
        }
        public boolean updateFrom(Map<String, Long> m, boolean allowAdd) {
            return updateFrom(m, allowAdd, null);
        }
        public void setAndSave(Map<String, Long> m) {
            // An equal map skips both the replace and the save, so repeated identical updates
            // cause no cache writes.
            if (!m.equals(modified)) {
                synchronized (modified) {
                    traceDiff(logger, modified, m);
                    modified.clear();
                    modified.putAll(m);
                }
                // The save is requested after the lock is released; the task takes the lock again
                // to take its own snapshot.
                saveModified();
            }
        }

        public boolean isEmpty() {
            return modified.isEmpty();
        }

        public Map<String, Long> getModified() {
            // The map is wrapped read-only, not copied, so later merges show through.
            return Collections.unmodifiableMap(modified);
        }

        /**
         * The merge goes into a copy with adding allowed, so the cache is left unchanged, e.g.
         * cache {a=5} with update {a=3, b=7} returns {a=5, b=7}.
         */
        public Map<String, Long> getMergedModified(Map<String, Long> update) {
            Map<String, Long> merged;
            synchronized (modified) {
                merged = new HashMap<>(modified);
            }
            updateModified(merged, update, true);
            return merged;
        }

        // stored timestamp if it is positive, otherwise the given fallback
        public long get(String name, long defaultModified) {
            Long prev = modified.get(name);
            if (prev != null && prev > 0) {
                return prev;
            }
            return defaultModified;
        }

        private Map<String, Long> loadModified() {
            String propertiesString = appContext.getCacheManager().getCachedString(cacheKey);
            final Properties properties = new Properties();
            // A null cached string leaves the Properties empty, and a load failure is swallowed,
            // so either case yields an empty or partial map rather than an error.
            if (propertiesString != null) {
                try {
                    properties.load(new StringReader(propertiesString));
                } catch (Exception e) {
                    //ignore
                }
            }
            Map<String, Long> res = new HashMap<>(properties.size());
            for (Map.Entry<Object, Object> e : properties.entrySet()) {

                try {
                    // Values are parsed from their string form; an entry that is not a whole
                    // number is logged and dropped, and the rest still load.
                    res.put((String)e.getKey(), Long.parseLong(e.getValue() + ""));
                } catch (Exception exception) {
                    logger.warn("can't parse modified entry", exception);
                }
            }
            return res;
        }
        private void saveModified() {
            // The store is handed to the update manager as a task, and the text is produced inside
            // that task under the lock.
            appContext.getUpdateManager().execute(-1, () -> {
                String data;
                synchronized (modified) {
                    data = SimpleProperties.storeToString(modified, logger);
                }
                appContext.getCacheManager().store(cacheKey, data);
            });
        }


        /**
         * set log level=trace to see the diff results
         * @param logger
         * @param updated
         * @param actual
         */
        public static void traceDiff(ObjectLogger logger, Map<String, Long> updated, Map<String, Long> actual) {
            // The diff sets are only built when trace logging is on, so the work costs nothing
            // otherwise. A key in updated but not actual counts as removed, a key with a different
            // value counts as changed, and a key only in actual counts as added.
            if (logger.isLogTrace()) {
                Set<String> removed = new HashSet<>();
                Set<String> added = new HashSet<>();
                Set<String> changed = new HashSet<>();
                for (Map.Entry<String, Long> e : updated.entrySet()) {
                    String key = e.getKey();
                    if (!actual.containsKey(key)) {
                        removed.add(key);
                        continue;
                    }
                    if (!Objects.equal(e.getValue(), actual.get(key))) {
                        changed.add(key + "(" + e.getValue() + "->" + actual.get(key));
                    }
                }
                for (Map.Entry<String, Long> e : actual.entrySet()) {
                    if (!updated.containsKey(e.getKey())) {
                        added.add(e.getKey() + "(" + e.getValue() + ")");
                    }
                }
                if (!added.isEmpty() || !removed.isEmpty() || !changed.isEmpty()) {
                    logger.trace(String.format(Locale.getDefault(), "updatePreload: %d removed, %s added, %s updated; removed: %s, added: %s, updated: %s", removed.size(), added.size(), changed.size(), removed, added, changed));
                }
            }
        }
    }

    public static Map<String, Long> parseModHeaders(HttpURLConnection conn, IUpdateHandler<?> handler) {
        // A server error trace is reported as a warning, but parsing of the timestamp header goes
        // on.
        String errorTrace = conn.getHeaderField("Cr-Content-Last-Updated-Err");
        if (errorTrace != null) {
            handler.dispatchWarning(errorTrace, new Exception("server error"));
        }
        String modifiedStr = conn.getHeaderField("Cr-Content-Last-Updated");
        // A missing or empty header yields null rather than an empty map, so callers can tell "no
        // data" from "no entries".
        if (StringUtils.isEmpty(modifiedStr)) return null;
        String [] nameTimes = modifiedStr.split(",");
        if (nameTimes.length == 0) return null;

        Map<String, Long> modified = new HashMap<>(nameTimes.length);
        for (String nameTime: nameTimes) {
            // A piece without "=" throws on parts[1] and one with a non-numeric time fails to
            // parse; both are reported and skipped, so "a=1,b,c=x" yields {a=1} with two warnings.
            String[] parts = nameTime.split("=");
            String name = parts[0];
            try {
                modified.put(name, Long.parseLong(parts[1]));
            } catch (Exception e) {
                handler.dispatchWarning("invalid header timestamp value in '" + nameTime + "'", e);
            }
        }
        return modified;
    }

    public static boolean updateModified(Map<String, Long> modified, Map<String, Long> update, boolean allowAdd) {
        return updateModified(modified, update, allowAdd, null);
    }

    /**
     * An unknown key is added only when allowAdd is set. A known key is replaced only by a
     * strictly greater time, so equal or older times are ignored. updated records "old->new",
     * with "null->new" for added keys.
     */
    public static boolean updateModified(Map<String, Long> modified, Map<String, Long> update, boolean allowAdd, @Nullable Map<String, String> updated) {
        boolean res = false;
        for (Map.Entry<String, Long> e : update.entrySet()) {
            String key = e.getKey();
            Long orig = modified.get(key);
            // Unboxing means a null time in update throws here.
            long newTime = e.getValue();
            // For example, with modified {a=5}, update {a=5, b=2} and allowAdd false, a is not
            // newer and b may not be added, so nothing changes and false is returned.
            if ((orig == null && allowAdd || orig != null && newTime > orig)) {
                modified.put(key, e.getValue());
                if (updated != null) {
                    updated.put(key, orig + "->" + newTime);
                }
                res = true;
            }
        }
        return res;
    }
    /**
     * Each entry ends with a comma; String.split drops the trailing empty piece, so
     * parseModHeaders reads the result back without an empty entry.
     */
    public static void appendHeaderContent(StringBuilder sb, String name, long value) {
        sb.append(name);
        sb.append("=");
        sb.append(value);
        sb.append(",");
    }

    public ContentModifiedHeadersHandlerUtil() {

    }
}
