/*
 * Shows tweets by building a TwitterApi request in init, a search when a query is set and
 * otherwise the user timeline. init also registers a TwitterUpdateHandler that reloads that URL on
 * the widget's interval into a cache file under getCachePrefix. Each successful load goes through
 * updateMedia and parseTweets, which drop old tweets and pass the list to updateMediaWidgets. init
 * has to run before any load, because it sets request and cacheName, which parseTweets reads.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows tweets one at a time: a search, or the account's timeline when no query is given.
 */
public class TwitterGroupWidgetModel extends SocialMediaGroupWidgetModel<TwitterGroupWidgetModel> {

    @Expose
    protected TwitterTokenData tokenData;

    @Expose
    protected String query;

    TwitterApi twitterApi = new TwitterApi();

    TwitterApi.TwitterRequest request;

    String cacheName;

    private String _genCachePrefix;

    @Override
    public void init(int order) {
        // Runs once per model; later calls do nothing.
        if (!isInitialized()) {
            super.init(order);
            // With the env setting twitter.enabled off (it defaults to true), the widget gets an
            // error text and no request or update handler.
            if (!appContext.getEnvConf().getBool("twitter.enabled", true)) {
                setErrorText("Twitter is not supported in this version, please upgrade player");
                return;
            }
            request = new TwitterApi.TwitterRequest();
            if (!StringUtils.isEmpty(query)) {
                twitterApi.search(query, maxEntries, request);
            } else {
                twitterApi.getUserTimeline(maxEntries, request);
            }
            request.initToken(tokenData);
            // An existing handler is kept; the cache name, handler and reload interval are set
            // only when none is set, so cacheName stays null otherwise.
            if (getUpdateHandler() == null) {
                cacheName = getCachePrefix() + "tweets.json";
                setUpdateHandler(new TwitterUpdateHandler(this, request.getUrl(), cacheName));
                setUpdateInterval(getReloadIntervalMs());
            }
        }
    }

    @Override
    public String getLabelPrefix() {
        return "Twitter";
    }

    @Override
    public String getCachePrefix() {
        // Computed once, e.g. widget w1 searching "news" gives "twitter/w1.<cache name of news>/".
        if (_genCachePrefix == null) {
            String source = !StringUtils.isEmpty(query) ? query : "timeline";
            _genCachePrefix = "twitter/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createShortASCIICacheName(source) + "/";
        }
        return _genCachePrefix;
    }

    private void updateMedia(String result) {
        // Results that arrive after termination are dropped.
        if (isTerminated()) return;
        updateMediaWidgets(parseTweets(result));
    }

    /**
     * Tweets older than maxDays (when set) are left out; null after a parse error, which is
     * reported.
     */
    private List<ISocialData> parseTweets(String result) {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        // The read lock on the cache file is held while parsing and released in finally, also on
        // error.
        cacheManager.lockRead(cacheName);
        try {
            // With maxDays 2 the cutoff is now minus 172800000 ms; maxDays 0 or less gives 0,
            // which turns the age filter off.
            long cutOffMs = maxDays > 0 ? TimeProvider.currentTimeMillis() - maxDays * 24L * 60 * 60 * 1000 : 0L;
            List<TwitterEntry> tweets = TwitterApi.parseTweets(new StringReader(result), maxEntries, request.tweetsField);
            List<ISocialData> res = new ArrayList<>(tweets.size());
            for (TwitterEntry tweet : tweets) {
                // Tweets without a date are always kept.
                if (cutOffMs > 0 && tweet.getDate() != null && tweet.getDate() < cutOffMs) {
                    continue;
                }
                res.add(tweet);
            }
            return res;
        } catch (Throwable e) {
            logError("error parsing Twitter result", e);
            dispatchFailure("error parsing Twitter result", e);
            // After the failure is logged and dispatched, updateMedia passes this null on to
            // updateMediaWidgets.
            return null;
        } finally {
            cacheManager.unlockRead(cacheName);
        }
    }

    public static class TwitterUpdateHandler extends HttpUpdateHandler<TwitterGroupWidgetModel> {
        public TwitterUpdateHandler(TwitterGroupWidgetModel model, String url, String cacheName) {
            super(model, url, cacheName);
        }

        @Override
        public void onLoadSuccess(String result) throws UpdateException {
            // Each successful load hands the body to the model's private updateMedia, which parses
            // and shows it.
            getModel().updateMedia(result);
        }
    }
}
