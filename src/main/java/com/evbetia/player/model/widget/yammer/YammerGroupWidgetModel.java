/*
 * A social-media group widget that loads a Yammer feed over HTTP into a cache entry and hands the
 * parsed, age-filtered messages to updateMediaWidgets. init builds the feed URL and a
 * YammerUpdateHandler once. On each successful load the handler calls updateMedia, which parses
 * the text under a read lock on the same cache name. getCachePrefix, and through it the cache
 * name, depends on widget id and group, so different widgets or groups never share a cache entry.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the messages of a Yammer group (or network) one at a time.
 */
public class YammerGroupWidgetModel extends SocialMediaGroupWidgetModel<YammerGroupWidgetModel> {

    @Expose
    protected YammerTokenData tokenData;

    @Expose
    protected String groupId;

    String cacheName;

    private String _genCachePrefix;

    @Override
    public void init(int order) {
        // The guard keeps repeated init calls from running super.init again or replacing the
        // handler.
        if (!isInitialized()) {
            super.init(order);
            if (getUpdateHandler() == null) {
                // cacheName must be set before the handler is built, because parseMessages later
                // locks on this same name.
                cacheName = getCachePrefix() + "messages.json";
                // The URL is fixed here from tokenData, groupId and maxEntries, so later changes
                // to those fields don't reach it.
                setUpdateHandler(new YammerUpdateHandler(this, YammerApi.getMessagesUrl(appContext, tokenData, groupId, maxEntries), cacheName));
                setUpdateInterval(getReloadIntervalMs());
            }
        }
    }

    @Override
    public String getLabelPrefix() {
        return "Yammer";
    }

    @Override
    public String getCachePrefix() {
        // Computed once, e.g. widget w1 and group 42 give "yammer/w1.42/".
        if (_genCachePrefix == null) {
            // A null groupId becomes "all".
            _genCachePrefix = "yammer/" + getWidgetId() + "." + (groupId != null ? groupId : "all") + "/";
        }
        return _genCachePrefix;
    }

    private void updateMedia(String result) {
        // Results that arrive after termination are dropped.
        if (isTerminated()) return;
        updateMediaWidgets(parseMessages(result));
    }

    /**
     * Messages older than maxDays (when set) are left out; null after a parse error, which is
     * reported.
     */
    private List<ISocialData> parseMessages(String result) {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        // The read lock is released in finally, so a parse error can't leave the cache entry
        // locked.
        cacheManager.lockRead(cacheName);
        try {
            // For example, maxDays 2 gives a cutoff of now minus 172,800,000 ms. maxDays 0 gives
            // no cutoff.
            long cutOffMs = maxDays > 0 ? TimeProvider.currentTimeMillis() - maxDays * 24L * 60 * 60 * 1000 : 0L;
            List<ISocialData> res = new ArrayList<>();
            // maxEntries is applied while parsing, before the age filter, so fewer than maxEntries
            // messages can remain.
            for (SocialMedia message : YammerApi.parseMessages(new StringReader(result), maxEntries)) {
                if (cutOffMs > 0 && message.getDate() < cutOffMs) {
                    continue;
                }
                res.add(message);
            }
            return res;
        } catch (Throwable e) {
            logError("error parsing Yammer result", e);
            dispatchFailure("error parsing Yammer result", e);
            return null;
        } finally {
            cacheManager.unlockRead(cacheName);
        }
    }

    public static class YammerUpdateHandler extends HttpUpdateHandler<YammerGroupWidgetModel> {
        public YammerUpdateHandler(YammerGroupWidgetModel model, String url, String cacheName) {
            super(model, url, cacheName);
        }

        @Override
        public void onLoadSuccess(String result) throws UpdateException {
            // The loaded text goes straight to updateMedia, which ignores it once the model is
            // terminated.
            getModel().updateMedia(result);
        }
    }
}
