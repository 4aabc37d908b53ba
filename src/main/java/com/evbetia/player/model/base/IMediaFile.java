package com.evbetia.player.model.base;

import com.evbetia.player.app.status.download.DownloadStatusSnapshot;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Media that a widget shows from a local file.
 */
public interface IMediaFile {
    /**
     * The local file, or null while it is not available.
     */
    File getMedia();

    void getDownloadStatus(DownloadStatusSnapshot snapshot);

    /**
     * By the extension of the file, or of the media key while there is no file.
     */
    default MediaType getMediaType() {
        File media = getMedia();
        return MediaType.getByExtension(media != null ? media.getName() : getMediaKey());
    }

    default List<String> getCacheNames() {
        return Collections.emptyList();
    }

    long getDataSize();

    default String getMediaKey() {
        return null;
    }

    default String getName() {
        File media = getMedia();
        return media != null ? media.getName() : getMediaKey();
    }
}
