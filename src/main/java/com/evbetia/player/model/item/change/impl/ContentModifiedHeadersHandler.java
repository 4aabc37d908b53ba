/*
 * Keeps last-modified timestamps for creatives outside the screen, sends them in a request header,
 * and folds the timestamps returned in response headers back in. Two stores are used:
 * activeModified for the creatives registered now, and preloadModified, a per-screen cache that
 * supplies timestamps before the first response. Until processScreenHeaders runs once, requests
 * send preload merged with active timestamps and response values update the preload cache.
 * Afterwards, requests send only active timestamps and responses update only them. commitChanges
 * saves active timestamps into the preload cache when changes are pending, and
 * syncPreloadAndClearActive moves them there and empties the active store.
 */
package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.util.CollectionsUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds creative timestamps to the screen request header and processes the timestamps of the response headers.
 * Timestamps are kept as active timestamps and as preload timestamps cached per screen key.
 */
class ContentModifiedHeadersHandler {
    static final String PRELOAD_CACHE_SUFFIX = ".cntmod.vprop";                //Content-Last-Updated timestamp cache
    static final String REQUEST_HEADER_CONTENT_IF_UPDATED_SINCE = "Cr-Content-If-Updated-Since";//timestamps request
    static final String HEADER_CONTENT_LAST_UPDATED             = "Cr-Content-Last-Updated";     //timestamps response
    static final String HEADER_CONTENT_LAST_UPDATED_ERROR       = "Cr-Content-Last-Updated-Err"; //err response

    final ScreenPlayerModel player;
    final ContentModifiedHeadersHandlerUtil.ModifiedCache preloadModified;
    final Map<String, Long> activeModified;
    final ObjectLogger logger;
    boolean isLoaded = false;  //true after processScreenHeaders, used to select actual timestamps - preload or active
    boolean hasChanges = true; //true by default to save preload at init step
    public ContentModifiedHeadersHandler(ScreenPlayerModel player, String key, ILogger logger, boolean trace) {
        this.player = player;
        this.logger = ObjectLogger.create(logger, this, trace);
        // The cache name depends on the screen key, so each screen has its own preload timestamps.
        preloadModified = new ContentModifiedHeadersHandlerUtil.ModifiedCache(player.getAppContext(), getCacheName(key), this.logger);
        activeModified = new HashMap<>();
        if (this.logger.isLogTrace()) {
            this.logger.trace("content modified preload: " +
                    CollectionsUtil.getLogLine(preloadModified.getModified()));
        }
    }

    /**
     * Shared by the constructor and hasCachedModified, so both address the same cache file.
     */
    private static String getCacheName(String key) {
        return "screen." + key + PRELOAD_CACHE_SUFFIX;
    }

    /**
     * @return true if cached timestamp file exists and is not empty
     */
    public static boolean hasCachedModified(IAppContext context, String key) {
        File cached = context.getCacheManager().getCachedFileIfExists(getCacheName(key));
        return cached != null && cached.length() > 2;
    }

    /**
     * Active timestamps take precedence, then preload, then the default. Example: active 200 and
     * preload 150 give 200, only preload 150 gives 150, and neither gives modDefault.
     */
    public long getModified(String compositeKey, long modDefault) {
        Long timestamp = activeModified.get(compositeKey);
        return timestamp == null ? preloadModified.get(compositeKey, modDefault) : timestamp;
    }

    /**
     * adds the creative timestamp to active timestamps if missing or newer
     */
    public synchronized void addCreative(String compositeKey, long modified) {
        Long ts = activeModified.get(compositeKey);
        // Older or equal timestamps are ignored, so a stored timestamp never moves backwards.
        // Example: with 100 stored, adding 90 changes nothing, while adding 120 replaces it and
        // marks changes.
        if(ts == null || ts < modified) {
            hasChanges = true;
            activeModified.put(compositeKey, modified);
            if(logger.isLogTrace()) {
                String message = "addCreative " + compositeKey + ":" + modified;
                if (ts != null) message += " update existing ts from " + ts;
                logger.trace(message);
            }
        }
    }

    public synchronized void removeCreative(String compositeKey) {
        // Only an actual removal marks changes.
        if(activeModified.remove(compositeKey) != null) {
            hasChanges = true;
            if (logger.isLogTrace()) logger.trace("remove " + compositeKey);
        }
    }

    public synchronized void requestScreenHeaders(HttpURLConnection connection) {
        // Before the first response, preload timestamps are sent together with active ones, so
        // creatives not yet registered in this run are still requested.
        Map<String, Long> requestModified = isLoaded ? activeModified : preloadModified.getMergedModified(activeModified);
        if (!requestModified.isEmpty()) {
            //one entry per creative, trailing separator removed below
            StringBuilder content = new StringBuilder();
            for (Map.Entry<String, Long> entry : requestModified.entrySet()) {
                ContentModifiedHeadersHandlerUtil.appendHeaderContent(content, entry.getKey(), entry.getValue());
            }
            content.setLength(content.length() - 1);
            String value = content.toString();
            connection.addRequestProperty(REQUEST_HEADER_CONTENT_IF_UPDATED_SINCE, value);
            if (logger.isLogTrace()) logger.trace("requestScreenHeaders " + value);
        } else if (!isLoaded) {
            logger.trace("requestScreenHeaders: no timestamps requested ");
        }
    }

    /**
     * @param connection HttpURLConnection with http response headers
     */
    public synchronized void processScreenHeaders(HttpURLConnection connection) {
        // A null or empty parse result still marks the handler as loaded, so later requests switch
        // to active timestamps.
        Map<String, Long> headerModified = ContentModifiedHeadersHandlerUtil.parseModHeaders(connection, player);
        if (headerModified != null && !headerModified.isEmpty()) {
            if (logger.isLogTrace()) {
                logger.trace("processScreenHeaders  response timestamps: " + CollectionsUtil.getLogLine(headerModified));
            }
            Map<String,String> logUpdated = logger.isLogTrace() ? new HashMap<>(): null;
            if (isLoaded) {
                // updateModified sits left of the || so it runs even when changes are already
                // pending, and a pending flag is never cleared here.
                hasChanges = ContentModifiedHeadersHandlerUtil.updateModified(activeModified , headerModified, false, logUpdated) || hasChanges;
            } else {
                // The first response updates the preload cache rather than active timestamps, and
                // it is always treated as a change.
                preloadModified.updateFrom(headerModified, true, logUpdated);
                hasChanges = true; //assume changes
            }
            isLoaded = true;
            if (logger.isLogTrace()) {
                logger.trace("processScreenHeaders: updated timestamps: " + CollectionsUtil.getLogLine(logUpdated) + "; active timestamps: " + CollectionsUtil.getLogLine(activeModified) + ";");
            }
        } else {
            if (logger.isLogTrace() && (isLoaded && !activeModified.isEmpty() || !isLoaded && !preloadModified.isEmpty()))
                logger.trace("processScreenHeaders: no creative changes by header response");
            isLoaded = true;
        }
    }

    public synchronized boolean commitChanges() {
        // Before loading, the pending flag is returned unchanged, which is true at first; once
        // loaded, pending changes are saved and the flag is cleared.
        if(!isLoaded || !hasChanges) return hasChanges;
        // Nothing is written when both stores are empty, though the commit still reports true.
        if(!activeModified.isEmpty() || !preloadModified.isEmpty())
        preloadModified.setAndSave(activeModified);
        hasChanges = false;
        return true;
    }

    /**
     * Active timestamps are folded into preload before clearing, and changes stay pending so the
     * next commitChanges goes ahead.
     */
    public void syncPreloadAndClearActive() {
        preloadModified.updateFrom(activeModified, true);
        activeModified.clear();
        hasChanges = true;
        if(logger.isLogTrace()) logger.trace("syncPreloadAndClearActive  preload timestamps: " + CollectionsUtil.getLogLine(preloadModified.getModified()));
    }
}
