/*
 * Social-media group widget that fetches an Instagram media list through the backend URL from
 * InstagramApi and passes the parsed items to the base class. init creates the API and the update
 * handler once. The handler's onLoadSuccess calls updateMedia, which parses under a cache read
 * lock with the maxDays and maxEntries limits and passes the result to updateMediaWidgets. The
 * widget needs a tag or a user id to be valid.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.util.List;

public class InstagramGroupWidgetModel extends SocialMediaGroupWidgetModel<InstagramGroupWidgetModel> {

    @Expose
    protected InstagramTokenData tokenData = null;

    @Expose
    protected String tag;

    @Expose
    protected String userId;

    @Expose
    protected String userName;

    InstagramApi instagram;

    long lastUpdateTime = 0;

    private String _genCachePrefix;

    String cacheName;

    public InstagramGroupWidgetModel() {
        this.orderBy = InstagramApi.PHOTOS_ORDER_BY_MODIFIED;
    }

    @Override
    public void init(int order) {
        // Runs only once per instance.
        if (!isInitialized()) {
            super.init(order);
            // With neither tag nor userId it logs and returns before any API or handler exists.
            if (!isValid()) {
                appContext.getLogger().error(this, "no valid instagram data");
                return;
            }
            instagram = new InstagramApi(appContext, tokenData);

            String url = getUrl();

            // url is null only when getUrl finds neither tag nor user, which isValid has already
            // ruled out here.
            if (getUpdateHandler() == null && url != null) {
                cacheName = getCachePrefix() + "photolist.json";
                setUpdateHandler(new InstagramUpdateHandler(this, url, cacheName));
                setUpdateInterval(getReloadIntervalMs());
            }
        }
    }

    @Override
    public String getLabelPrefix() {
        return "Instagram";
    }

    @Override
    public String getCachePrefix() {
        // Built once and reused, e.g. "instagram/<widgetId>.user.<userId>/"; a tag takes
        // precedence and is shortened to ASCII.
        if (_genCachePrefix == null) {
            StringBuilder prefix = new StringBuilder("instagram/");
            prefix.append(getWidgetId());
            if (isByTag()) {
                prefix.append(".tag.").append(HttpBinaryUpdateHandler.createShortASCIICacheName(tag));
            } else {
                prefix.append(".user.").append(this.userId);
            }
            prefix.append("/");
            _genCachePrefix = prefix.toString();
        }

        return _genCachePrefix;
    }

    private void updateMedia(String result)
    {
        if (isTerminated()) return;

        updateMediaWidgets(parseInstagramContent(result));
    }

    private List<ISocialData> parseInstagramContent(String result) {
        final IAppContext appContext = AppContext.getInstance();
        // The read lock on the cached list is held during parsing and released in finally.
        appContext.getCacheManager().lockRead(cacheName);
        List<ISocialData> res = null;
        try {
            // maxDays 7 gives now - 604,800,000 ms; 0 or less gives 0, which means no age limit.
            Long ts = maxDays > 0? TimeProvider.currentTimeMillis() - maxDays * 24L * 60 * 60 * 1000 : 0l;
            res = instagram.parseResults(result, maxEntries, ts, this.tag);
        } catch (Throwable e) {
            logError("error parsing Instagram result", e);
            dispatchFailure("error parsing Instagram result", e);
            res = null;
        } finally {
            appContext.getCacheManager().unlockRead(cacheName);
        }

        return res;
    }

    private String getUrl() {
        String url;
        if (isByTag()) {
            // Tag mode asks for 200 items instead of maxEntries, because parseResults filters by
            // tag only after the fetch.
            url = instagram.getRecentUserMediaUrl(tag,200, userId, tokenData.token);
        } else if (isByUser()) {
            url = instagram.getRecentUserMediaUrl(null, maxEntries, userId, tokenData.token);
        } else {
            Exception ex = new Exception("bad instagram data, no tag or user");
            dispatchFailure(ex.getMessage(), ex);
            url = null;
        }

        return url;
    }

    public boolean isByTag() {
        return tag != null;
    }

    public boolean isByUser() {
        return userId != null;
    }

    public boolean isValid() {
        return isByTag() || isByUser();
    }

    public static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramGroupWidgetModel> {
        public InstagramUpdateHandler(InstagramGroupWidgetModel model, String url, String cacheName) {
            super(model, url, cacheName);
        }

        @Override
        public void onLoadSuccess(String result) throws UpdateException {
            getModel().updateMedia(result);
        }
    }
}
