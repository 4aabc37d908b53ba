/*
 * Ties a URL-backed media file to the content cache. The constructor derives the cache name, init
 * attaches an update handler, and getMedia looks the file up under that name. Once the load is
 * complete, runUpdate and both activate methods stop calling into the base update cycle. The
 * download status and the media key use the same cache name, so items with equal prefix and URL
 * resolve to the same cache entry.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Media file loaded from a URL into the content cache, under cachePrefix and either the given
 * name or a hash of the URL.
 *
 * @param <T> the media's own type
 */
public abstract class WebMedia<T extends WebMedia<T>> extends WidgetModel<T> implements IMediaFile, IWebMedia {

    protected String displayLabel;
    protected CharSequence url;
    protected String cacheName;

    /**
     * For subclasses that set label, URL and cache name themselves.
     */
    protected WebMedia() {
        super();
    }

    public WebMedia(String labelPrefix, CharSequence url, String cachePrefix) {
        this(labelPrefix, url, cachePrefix, null);
    }

    /**
     * @param name cache name under cachePrefix; null for a hash of the URL
     */
    public WebMedia(String labelPrefix, CharSequence url, String cachePrefix, String name) {
        super();
        this.url = url;
        // A null URL is treated as an empty string, so the label and the hash can still be built.
        String urlStr = url != null ? url.toString() : "";
        // For example, prefix "Photo" and a URL ending in /img/cat.png give the label "Photo
        // cat.png".
        this.displayLabel = labelPrefix + " " + FilenameUtils.getName(urlStr);
        this.cacheName = cachePrefix + (name != null ? name : HttpBinaryUpdateHandler.createCacheName(urlStr));
    }

    /**
     * A WebVideo for video, a WebImage for image; other types are refused.
     */
    public static WebMedia<?> createMedia(String displayLabel, CharSequence url, MediaType mediaType, String cachePrefix) {
        WebMedia<?> media;
        if (mediaType == MediaType.video) {
            media = new WebVideo(displayLabel, url, cachePrefix);
        } else if (mediaType == MediaType.image) {
            media = new WebImage(displayLabel, url, cachePrefix);
        } else {
            throw new IllegalArgumentException("unsupported media type " + mediaType);
        }
        // Replaces the prefixed label the constructor built with the plain label, so
        // getDisplayName shows it unchanged.
        media.displayLabel = displayLabel;
        return media;
    }

    @Override
    public void init(int order) {
        // Repeated init calls return here and keep the handler that is already attached.
        if (isInitialized()) {
            return;
        }
        super.init(order);
        // A handler set before init is kept.
        if (getUpdateHandler() == null) {
            // When the cached file already exists, it is handed to a MediaPreprocessUpdateHandler;
            // otherwise a shared HTTP handler loads url into cacheName.
            if (getMedia() != null) {
                setUpdateHandler(new MediaPreprocessUpdateHandler<>(this, cacheName));
            } else {
                setUpdateHandler(HttpBinaryUpdateHandler.createSharedHandler(this, url, cacheName));
            }
        }
    }

    /**
     * Once loaded the file is kept; only failed downloads are retried.
     */
    @Override
    public void runUpdate() {
        if (!isLoadComplete()) {
            super.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        // Same guard as runUpdate, so activation also skips completed media.
        if (!isLoadComplete()) {
            super.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isLoadComplete()) {
            super.activateUpdateIfExpired();
        }
    }

    @Override
    public File getMedia() {
        // Null when no cache name is set, or when the file is not in the cache yet.
        return cacheName != null ? appContext.getCacheManager().getCachedFileIfExists(cacheName) : null;
    }

    @Override
    public abstract MediaType getMediaType();

    @Override
    public CharSequence getUrl() {
        return url;
    }

    public String getCacheName() {
        return cacheName;
    }

    @Override
    public List<String> getCacheNames() {
        // Always a list of one element, even when cacheName is null.
        return Collections.singletonList(cacheName);
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    @Override
    public String getDisplayName() {
        // The base name is used only when displayLabel is null, for example after the no-argument
        // constructor.
        return displayLabel != null ? displayLabel : super.getDisplayName();
    }

    @Override
    public String getMediaKey() {
        return cacheName;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
        ModelElement.addDownloadStatus(snapshot, cacheName, this);
    }
}
