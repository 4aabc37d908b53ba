package com.evbetia.player.model.base;

import com.evbetia.player.app.status.download.DownloadStatusSnapshot;

import java.io.File;

/**
 * Model element backed by one media file of the backend, downloaded to the content cache.
 */
public interface IMediaElement {
    /**
     * The cached file, or null while it is not downloaded (or the element has no file).
     */
    default File getMedia() {
        return null;
    }

    String getMediaKey();

    void getDownloadStatus(DownloadStatusSnapshot snapshot);
}
