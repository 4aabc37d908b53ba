/*
 * Builds a rolling-text widget model that fetches tweets over HTTP and turns them into text
 * entries. init builds a request (a search when a query is set, otherwise the user timeline),
 * attaches token data, derives a URL and cache name from it, and installs an HTTP binary update
 * handler that reloads on the configured interval. After each successful load, the handler's
 * callback calls updateTwitter, which reads the cached file under a read lock, parses it into
 * capped entries, and dispatches a content update only when the list changed. parseTwitter reuses
 * the request built in init, so init must run before any load.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Rolling text of tweets: a search, or the account's timeline when no query is given.
 */
public class TwitterScrollWidgetModel extends RollingTextWidgetModel<TwitterScrollWidgetModel> {

    /**
     * Supplies the query, entry count, reload interval, token data and the title and text
     * formatting.
     */
    @Expose
    private TwitterData twitterData = new TwitterData();

    TwitterApi twitterApi = new TwitterApi();
    /**
     * url, cacheName and request stay unset until init installs a handler.
     */
    String url;
    String cacheName = null;
    TwitterApi.TwitterRequest request;

    @Expose
    private List<TextEntryData> textEntries = CollectionsUtil.newArrayList();

    public synchronized List<TextEntryData> getEntries() {
        return textEntries;
    }

    @Override
    public void init(int order) {
        super.init(order);
        // Runs only when no handler exists, so a repeated init keeps the first handler and URL.
        if (getUpdateHandler() == null) {
            // The flag defaults to true when absent; when false only error text is set and no
            // handler is installed, so nothing is ever loaded.
            if (!appContext.getEnvConf().getBool("twitter.enabled", true)) {
                setErrorText("Twitter is not supported in this version, please upgrade player");
            } else {
                request = new TwitterApi.TwitterRequest();
                if (!StringUtils.isEmpty(twitterData.query)) {
                    twitterApi.search(twitterData.query, twitterData.maxEntryCount, request);
                } else {
                    twitterApi.getUserTimeline(twitterData.maxEntryCount, request);
                }
                // The token is attached after the search or timeline setup and before getUrl,
                // which derives the URL from the configured request.
                request.initToken(twitterData.getTokenData());
                url = request.getUrl();
                // The cache name comes from the URL, so a different query or count uses a separate
                // cache entry.
                cacheName = "twitter." + HttpBinaryUpdateHandler.createCacheName(url);
                HttpBinaryUpdateHandler<TwitterScrollWidgetModel> twitterHandler = new HttpBinaryUpdateHandler<TwitterScrollWidgetModel>(
                        this, url, cacheName, true, null);
                setUpdateHandler(twitterHandler);
                setUpdateInterval(getReloadIntervalMs());
                twitterHandler.setOnLoadSuccessHandler(new TwitterUpdatehandler());
            }
        }
    }

    public static class TwitterUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterScrollWidgetModel> {

        /**
         * Both flags are ignored, so cache-only and error-fallback loads are parsed the same way.
         */
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<TwitterScrollWidgetModel> binaryHandler, boolean fromCacheOnly, boolean onErrorFall) throws UpdateException {
            binaryHandler.getModel().updateTwitter();
        }
    }

    private int getReloadIntervalMs() {
        // Converts minutes to milliseconds in int arithmetic, e.g. 5 becomes 300000.
        return twitterData.reloadInterval * 60 * 1000;
    }

    private String getUrl() {
        return url;
    }

    private void updateTwitter() {
        List<TextEntryData> entries = loadTwitter();
        // Null means parsing failed and the failure was already dispatched; the previous entries
        // stay shown.
        if (entries == null) {
            return;
        }
        if (setEntries(entries)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else {
            if (isLogDebug()) {
                logDebug("twitter '" + getUrl() + "' not changed");
            }
        }
    }

    private List<TextEntryData> loadTwitter() {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        // The read lock is held for the whole parse, and the finally block releases it even when
        // parsing throws.
        cacheManager.lockRead(cacheName);
        try {
            return parseTwitter(cacheManager.getCachedFile(cacheName));
        } catch (Throwable ex) {
            logError("error parsing twitter", ex);
            dispatchFailure("error parsing twitter", ex);
            return null;
        } finally {
            cacheManager.unlockRead(cacheName);
        }
    }

    private List<TextEntryData> parseTwitter(File file) throws IOException {
        logDebug("parsing twitter from " + getUrl());
        List<TwitterEntry> tweets = request.parseResult(file, twitterData.maxEntryCount);
        // at most 20 entries, 10 when no maximum is configured
        int itemCount;
        if (twitterData.maxEntryCount > 0) {
            itemCount = Math.min(twitterData.maxEntryCount, 20);
        } else {
            itemCount = 10;
        }
        // For example, maxEntryCount 50 caps at 20, and with 12 tweets returned only 12 entries
        // are built.
        itemCount = Math.min(tweets.size(), itemCount);
        List<TextEntryData> entries = new ArrayList<TextEntryData>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            TwitterEntry item = tweets.get(i);
            TextEntryData entry = new TextEntryData();
            entry.id = item.getId();
            // The tweet date is read as milliseconds since the epoch.
            entry.date = new Date(item.getDate().longValue());
            entry.title = twitterData.formatTwitteTitle(item);
            entry.text = twitterData.formatTwitterText(item);
            entries.add(entry);
        }
        logDebug("done parsing twitter from " + getUrl());
        return entries;
    }

    private boolean setEntries(List<TextEntryData> entries) {
        // Returns true only when the entries differ, which triggers the update dispatch.
        if (!Objects.equals(getEntries(), entries)) {
            textEntries = entries;
            // Content is prepared before returning true, so it is ready when updateTwitter
            // dispatches the update.
            prepareContent(entries);
            return true;
        } else {
            return false;
        }
    }
}
