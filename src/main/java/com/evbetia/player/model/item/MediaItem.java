/*
 * Base for playlist items backed by one cached media file named "media." plus the media key. init
 * chooses the update handler: a local preprocess handler when the file exists and its signature
 * checks out, and otherwise a shared HTTP binary download whose validator gets dataSize. runUpdate
 * and both activation calls do nothing once loading is complete. preload runs init and then the
 * base update.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;
import com.evbetia.player.model.update.validators.MediaHttpResponseValidator;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaItem<Model extends PlaylistItem<Model>> extends PlaylistItem<Model> implements IMediaFile {
    public static final String CACHE_PREFIX = "media.";

    /**
     * A null or non-positive size only produces a warning in init.
     */
    @Expose
    public Long dataSize;

    String cacheName;

    @Override
    public void init(int order) {
        if (!isInitialized()) {
            super.init(order);

            // A handler that is already set is kept as it is.
            if (getUpdateHandler() == null) {
                // cacheName must be set before getMedia, which looks the file up by it. For
                // example, the key "clip.mp4" gives "media.clip.mp4".
                cacheName = CACHE_PREFIX + getMediaKey();
                File media = getMedia();
                // The signature is only checked when a file exists and no forced reload is set. A
                // missing file or the test flag always leads to a download.
                boolean forceLoad = media == null || forceLoadHandler();
                boolean corrupted = !forceLoad && !appContext.getCacheManager().checkFileSignature(cacheName);
                if (!forceLoad && !corrupted) {
                    if (AppContext.logger().isTrace(this)) {
                        logTrace("media exists, using local for " + getMediaKey());
                    }
                    setUpdateHandler(new MediaPreprocessUpdateHandler<>(this, cacheName));
                } else {
                    if (corrupted) {
                        logTrace("media exists, but the signature is incorrect, rejecting: " + getMediaKey());
                    }
                    if (dataSize==null || dataSize <=0) {
                        logWarning("media size is not received from the server, the size check is off");
                    }

                    setUpdateHandler(HttpBinaryUpdateHandler.createSharedHandler(this, AppContext.getInstance().getCreativeUrl(getMediaKey()), cacheName, new MediaHttpResponseValidator(dataSize)));
                }
            }
        }
    }

    public void performUpdate() {
    }

    @Override
    public void preload(int order) {
        if (!isInitialized()) {
            super.preload(order);
            init(order);
            // Calls the base runUpdate directly, skipping this class's isLoadComplete guard.
            super.runUpdate();
        }
    }

    public boolean forceLoadHandler() {
        return AppContext.TEST_FORCE_CACHED_RELOAD;
    }

    @Override
    public void runUpdate() {
        if (!isLoadComplete()) {
            super.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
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
        return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
    }

    @Override
    public String getDisplayName() {
        // Prefixes the media key's file extension, so "clip.mp4" gives "mp4 (…)".
        return FilenameUtils.getExtension(getMediaKey()) + " (" + super.getDisplayName() + ")";
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot stat) {
        ModelElement.addDownloadStatus(stat, cacheName, this);
    }

}
