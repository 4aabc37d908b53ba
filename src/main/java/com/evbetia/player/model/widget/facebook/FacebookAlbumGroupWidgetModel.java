/*
 * Shows photos from Facebook albums as a group of media widgets. init builds the query URL from
 * the token and album data. When no update handler exists yet, it sets up a FacebookUpdateHandler
 * that fetches JSON into a cache file under a per-widget prefix. Each successful load goes to
 * updateMedia, which parses at most maxEntries photos no older than maxDays and passes them to
 * updateMediaWidgets; a parse failure dispatches a failure and passes null on.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.io.StringReader;
import java.util.List;

public class FacebookAlbumGroupWidgetModel extends SocialMediaGroupWidgetModel<FacebookAlbumGroupWidgetModel> {
    @Expose protected FacebookAlbumData albumData;
    @Expose protected FacebookTokenData tokenData;

    
    long lastUpdateTime = 0;
    String cacheName;
    String url; 

    private String _genCachePrefix;


    @Override
    public void init(int order) {
        if (!isInitialized()) {
            // url must be set before getCachePrefix is first called, because that method derives
            // its value from url and keeps it.
            url = FacebookGraph.getAlbumPhotoMediaQueryUrl(appContext, tokenData, albumData.albumIds, maxEntries);
            super.init(order);
            
            if (isValid()) {
                // Skipped when a handler already exists or when the URL builder returned null.
                if (getUpdateHandler() == null && url != null) {
                    cacheName = getCachePrefix() + "photolist.json";
                    setUpdateHandler(new FacebookUpdateHandler(this, url, cacheName));
                    setUpdateInterval(getReloadIntervalMs());
                }
            } else {
                appContext.getLogger().error(this, "no valid facebook data");
            }
        }
    }

    @Override
    public String getLabelPrefix() {
        return "Facebook";
    }
    

    @Override
    public String getCachePrefix() {
        // Computed once and kept, so later changes to url do not change it.
        if (_genCachePrefix == null) {
            _genCachePrefix = "facebook/" + getWidgetId() + "." + HttpBinaryUpdateHandler.createCacheName(getUrl()) + "/";
        }
        return _genCachePrefix;
    }

    private void updateMedia(String source) {
        if (isTerminated())
            return;
        updateMediaWidgets(parsePhotos(source));
    }



    private List<ISocialData> parsePhotos(String source) {
        // Holds the cache manager's read lock on the cache file while parsing, and releases it in
        // finally even after an error.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            // The cutoff is now minus maxDays in milliseconds; for example, maxDays 2 gives now −
            // 172,800,000. A maxDays of 0 or less gives 0.
            Long cutOffMs = (maxDays > 0) ? TimeProvider.currentTimeMillis() - maxDays * 24 * 60 * 60 * 1000l : 0l;
            return FacebookGraph.parseAlbumPhotoMediaResults(new StringReader(source), maxEntries, cutOffMs);
        } catch (Throwable e) {
            logError("error parsing Facebook result", e);
            dispatchFailure("error parsing Facebook result", e);
            return null;
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
    }


    public static class FacebookUpdateHandler extends HttpUpdateHandler<FacebookAlbumGroupWidgetModel> {
        public FacebookUpdateHandler(FacebookAlbumGroupWidgetModel model, String url, String cacheName) {
            super(model, url, cacheName);
            setResponseValidator(new JsonHttpResponseValidator(null));
        }

        @Override
        public void onLoadSuccess(String bodyString) throws UpdateException {
            getModel().updateMedia(bodyString);
        }
    }

    private String getUrl() {
        return url;
    }


    public boolean isValid() {
        return true;
    }
}
