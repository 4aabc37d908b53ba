/*
 * Social-media group widget whose entries come from an RSS or Atom feed at a configured url. init
 * builds an HTTP update handler that downloads the feed into a named cache entry, adds the
 * configured authorization token, and registers RssUpdateHandler, whose success callback calls
 * updateRss. updateRss reads the cached file under the cache manager's read lock and parses it
 * through RssReader with this widget's RssDateParser. It wraps each item as an RssEntry and hands
 * the list to updateMediaWidgets. RssEntry adapts one RssItem to ISocialData, deriving its media
 * type from the item's image and video urls.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.AddAuthorizationTokenHandlerKt;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class RssGroupWidgetModel extends SocialMediaGroupWidgetModel<RssGroupWidgetModel> {

    /**
     * Feed address; both the download cache name and the cache prefix are derived from it.
     */
    @Expose
    private String url;

    @Expose
    private TokenData tokenData;

    private String _genCachePrefix;
    
    /**
     * Set in init and read by loadRss; it must match the name given to the update handler, because
     * loadRss reads the file that handler cached under it.
     */
    String cacheName = null;

    /**
     * One parser per widget, so the date format that matched last in this feed is tried first on
     * the next reload.
     */
    RssDateParser dateParser = new RssDateParser();
    
    

    @Override
    public void init(int zIndex) {
        super.init(zIndex);
        // An update handler that already exists is kept, so a repeated init neither replaces it
        // nor resets the interval.
        if (getUpdateHandler() == null) {
            
            cacheName = "groupRss." + HttpBinaryUpdateHandler.createCacheName(url);
            
            HttpBinaryUpdateHandler<RssGroupWidgetModel> groupUpdateHandler = new HttpBinaryUpdateHandler<RssGroupWidgetModel>(this, 
                    url, 
                    cacheName,
                    true, 
                    null
                    );
            AddAuthorizationTokenHandlerKt.addAuthorizationToken(groupUpdateHandler, tokenData);

            setUpdateHandler(groupUpdateHandler);
            
            setUpdateInterval(getReloadIntervalMs());
            
            groupUpdateHandler.setOnLoadSuccessHandler(new RssUpdateHandler());
        }
    }
    
    private void updateRss() {
        updateMediaWidgets(loadRss());
    }
    
    private List<ISocialData> loadRss() {
        List<ISocialData> entries = null;
        IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
        // The read lock keeps the cached file from being changed while it is parsed. The finally
        // block releases it on every path, including the early return after a failure.
        cacheManager.lockRead(cacheName);
        try {
            File file = cacheManager.getCachedFile(cacheName);
            entries = parseRss(file);
        }
        catch (Throwable e) {
            // Any error, parse or IO, is logged and dispatched as a failure and null is returned,
            // which updateRss passes straight to updateMediaWidgets.
            logError("error parsing rss", e);
            dispatchFailure("error parsing rss", e);
            return null;
        }
        finally {
            cacheManager.unlockRead(cacheName);
        }
        return entries;
    }
    
    private List<ISocialData> parseRss(File file) throws SAXException, IOException {
        List<ISocialData> entries = new ArrayList<ISocialData>();
        InputStream stream = new BufferedInputStream(new FileInputStream(file)); 
        try {
            logDebug("parsing group rss from " + url);
            // A maxEntries of zero or less means no limit.
            int maxEntries = this.maxEntries > 0 ? this.maxEntries : Integer.MAX_VALUE; 
            RssFeed feed = RssReader.read(stream, maxEntries, dateParser);
            List<RssItem> rssItems = feed.getRssItems();
            // RssHandler already stops after maxEntries items, so this min is a second cap; with
            // maxEntries 5 and a feed of 8 items, 5 entries are made.
            int elementCount = Math.min(feed.getRssItems().size(), maxEntries);
            for (int i = 0; i < elementCount; i++) {
                RssItem rssItem = rssItems.get(i);
                entries.add(new RssEntry(rssItem));
            }
        }
        finally {
            // Closed here as well as inside RssReader.read, so the file is also released when read
            // fails before its own close.
            stream.close();
        }
        return entries;
    }

    @Override
    public String getLabelPrefix() {
        return "RssGroup";
    }

    @Override
    public String getCachePrefix() {
        if (_genCachePrefix == null) {
            // Built once and then reused: with widget id 7 the prefix is 'rssGroup/7.', then the
            // url's cache name, then '/'. Later changes to url do not alter it.
            _genCachePrefix = "rssGroup/" + getWidgetId() +"." + HttpBinaryUpdateHandler.createCacheName(this.url) + "/";
        }
        return _genCachePrefix;
    }
    
    
    public static class RssUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssGroupWidgetModel> {
        
        /**
         * Private, so only the enclosing widget creates it, in init.
         */
        private RssUpdateHandler() {
        }

        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<RssGroupWidgetModel> updateHandler, boolean fromCacheOnly, boolean onErrorFall) throws UpdateException {
            // fromCacheOnly and onErrorFall are ignored; each success reparses whatever file is
            // cached.
            RssGroupWidgetModel model = updateHandler.getModel();
            model.updateRss();
        }
    }
    
    
    public static class RssEntry implements ISocialData {
        
        /**
         * Not final, because assignSocialData swaps in another entry's item.
         */
        private RssItem rssItem;

        private RssEntry(RssItem rssItem) {
            super();
            this.rssItem = rssItem;
        }

        @Override
        public void setMediaType(MediaType mediaType) {
            // imply from data
        }

        /**
         * Recomputed on every call, and getContentUrl uses it, so both follow the same order; an
         * item with both an image and a video url counts as an image.
         */
        @Override
        public MediaType getMediaType() {
            // priority: image raw item url, video raw item url, link + html content
            if (!StringUtils.isBlank(rssItem.getImageUrl())) {
                return MediaType.image;
            }
            else if (!StringUtils.isBlank(rssItem.getVideoUrl())) {
                return MediaType.video;
            }
            else {
                return MediaType.text;
            }
        }

        @Override
        public String getId() {
            // The item's id goes through the same createCacheName conversion that is applied to
            // the feed url.
            return HttpBinaryUpdateHandler.createCacheName(rssItem.getId());
        }

        @Override
        public CharSequence getContentUrl() {
            MediaType mediaType = getMediaType();
            if (mediaType.isImage()) { 
                return rssItem.getImageUrl();
            }
            if (mediaType.isVideo()) {
                return rssItem.getVideoUrl();
            }
            // Text entries have no content url.
            return null;
        }

        @Override
        public CharSequence getStaticImageUrl() {
            // Feed-level image, the same for every entry of the feed.
            return rssItem.getFeed().getImageUrl();
        }

        @Override
        public Long getDate() {
            Date date = rssItem.getPubDate();
            // Items without a parsed date get the current time, so their date changes from call to
            // call.
            if (date == null) date = new Date(); 
            return date.getTime();
        }

        @Override
        public int getCommentCount() {
            return 0;
        }

        @Override
        public int getLikeCount() {
            return 0;
        }

        @Override
        public String getText() {
            return rssItem.getContent();
        }

        @Override
        public String getTextTitle() {
            return rssItem.getTitle();
        }

        @Override
        public String getUserId() {
            return null;
        }

        @Override
        public String getUserName() {
            return null;
        }

        @Override
        public CharSequence getUserPicUrl() {
            return null;
        }

        @Override
        public List<CharSequence> getImageSources() {
            return Collections.emptyList();
        }

        @Override
        public void assignSocialData(ISocialData another) {
            // Only another RssEntry can supply data; any other ISocialData leaves this entry
            // unchanged.
            if (another instanceof RssEntry) {
                rssItem = ((RssEntry)another).rssItem;
            }
        }
    }
    
}
