/*
 * A media widget backed by one file on an FTP server. On the first init it either reuses a cached
 * copy that is still current or installs a handler that downloads the file. In both cases
 * onMediaAvailable is called once the file exists locally. Update calls are skipped once loading
 * is complete. The nested image and video subclasses differ in media type, and the video subclass
 * also has volume and loop settings plus an mp4 duration lookup.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.MediaPreprocessUpdateHandler;
import com.evbetia.player.model.widget.base.IWebMedia;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.util.Collections;
import java.util.List;

public abstract class FtpMedia extends WidgetModel<FtpMedia> implements IMediaFile, IWebMedia, IVideoFile{

    @Override
    public abstract MediaType getMediaType();

    final IFtpService ftpService;
    final FtpConnectionInfo ftpConnInfo;
    final FtpEntry ftpEntry;
    protected final String displayLabel, cachePrefix;
    protected final String cacheName;

    public FtpMedia(String displayLabel, String cachePrefix,
                    FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, IFtpService service) {
        this.ftpConnInfo = ftpConnInfo;
        this.ftpEntry = ftpEntry;
        this.ftpService = service;
        this.displayLabel = displayLabel;
        this.cachePrefix = cachePrefix;
        // The prefix keeps the same remote file cached under separate names for widgets with
        // different prefixes.
        this.cacheName = cachePrefix + ftpEntry.cacheName;
    }

    @Override
    public void init(int index) {
        if (!isInitialized()) {
            super.init(index);
            // A handler that is already set is kept, so the cache check and the download setup run
            // only when none exists.
            if (getUpdateHandler() == null) {
                File media = getMedia();
                // The cached copy is reused only if it is at least as new as the remote timestamp
                // and its length matches the remote size exactly. Otherwise the file is downloaded
                // again.
                if (media != null && getCacheManager().getModifiedTimestamp(cacheName) >= ftpEntry.timestamp
                        && media.length() == ftpEntry.size) {
                    setUpdateHandler(new MediaPreprocessUpdateHandler<>(this, cacheName));
                    if (isLogTrace()) logTrace("media exists, using local for " +
                            ftpConnInfo.toString() + "/" + ftpEntry.name);
                    onMediaAvailable(media);
                } else {
                    // When a download finishes, the media callback runs only if the file really
                    // landed in the cache.
                    setUpdateHandler(new FtpBinaryUpdateHandler(this, getCacheName(), false) {
                        @Override
                        public void onLoadSuccess(boolean isCacheReload, boolean isErrorFall) {
                            super.onLoadSuccess(isCacheReload, isErrorFall);
                            if (FtpMedia.this.getMedia() != null)
                                FtpMedia.this.onMediaAvailable(FtpMedia.this.getMedia());
                        }
                    });
                }
            }
        }
    }

    public void onMediaAvailable(File media) {
        // override if needed
    }

    @Override
    public void runUpdate() {
        // Once loading is complete, update requests are ignored, so a downloaded file is not
        // fetched again.
        if(!isLoadComplete()) super.runUpdate();
    }

    @Override
    public void activateUpdate() {
        if (!isLoadComplete()) super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isLoadComplete()) super.activateUpdateIfExpired();
    }

    public String getCacheName() {
        return cacheName;
    }

    @Override
    public File getMedia() {
        // Returns null when the file is not in the cache yet.
        return getCacheName() != null? getCacheManager().getCachedFileIfExists(getCacheName()) : null;
    }

    @Override
    public float getStart() {
        return 0;
    }

    @Override
    public float getEnd() {
        return 0;
    }

    @Override
    public float getSoundVolume() {
        return 0;
    }

    @Override
    public boolean isLoopEnabled() {
        return true;
    }

    public IContentCacheManager getCacheManager() {
        return AppContext.getInstance().getCacheManager();
    }

    @Override
    public String getDisplayName() {
        return displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    public String getId() {
        return ftpEntry.id;
    }

    @Override
    public CharSequence getUrl() {
        return ftpEntry.id;
    }

    @Override
    public List<String> getCacheNames() {
        return Collections.singletonList(cacheName);
    }

    /**
     * An image entry that uses all the base defaults.
     */
    public static class FtpImage extends FtpMedia {
        public FtpImage(String displayLabel, String cachePrefix,
                        FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, IFtpService service) {
            super(displayLabel, cachePrefix, ftpConnInfo, ftpEntry, service);
        }

        @Override
        public MediaType getMediaType() {
            return MediaType.image;
        }
    }

    /**
     * A video entry whose volume and loop settings come from the constructor instead of the base
     * values of 0 and true.
     */
    public static class FtpVideo extends FtpMedia implements IVideoFile {
        float soundVolume;
        boolean isLoopEnabled;

        public FtpVideo(String displayLabel, String cachePrefix,
                        FtpConnectionInfo ftpConnInfo, FtpEntry ftpEntry, IFtpService service,
                        float soundVolume, boolean isLoopEnabled) {
            super(displayLabel, cachePrefix, ftpConnInfo, ftpEntry, service);
            this.isLoopEnabled = isLoopEnabled;
            this.soundVolume = soundVolume;
        }
        @Override
        public MediaType getMediaType() {
            return MediaType.video;
        }

        @Override
        public float getSoundVolume() {
            return soundVolume;
        }

        @Override
        public boolean isLoopEnabled() {
            return isLoopEnabled;
        }

        @Override
        public void onMediaAvailable(File media) {
            super.onMediaAvailable(media);
            // todo: calculate end and loop when needed for mp3 and other media formats
            if(ftpEntry.ext.toLowerCase().equals("mp4")) {
                long duration = appContext.getMediaPreprocessor().getMediaDuration(media, appContext);
                // 200 is subtracted and the result divided by 1000, so a reported duration of
                // 10200 sets a timeline duration of 10.0.
                if(duration > 0) setTimelineDuration((duration - 200) / 1000f);
            }
        }
        @Override
        public float getStart() {
            return 0;
        }

        @Override
        public float getEnd() {
            return 0;
        }
    }
}
