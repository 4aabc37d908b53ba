/*
 * Value object pairing a media URL with a media type, whose equality, hashing and debug string all
 * use both fields, so two entries with the same URL and type count as one.
 */
package com.evbetia.player.model.widget.servead.data;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.util.Objects;

public class ServeAdPrefetchEntry {
    private final String mediaUrl;
    private final MediaType mediaType;

    public ServeAdPrefetchEntry(String mediaUrl, MediaType mediaType) {
        this.mediaUrl = mediaUrl;
        // The type is stored as MediaType.safe returns it, not as passed in, so getMediaType and
        // equals see that value.
        this.mediaType = MediaType.safe(mediaType);
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ServeAdPrefetchEntry that = (ServeAdPrefetchEntry) obj;

        if (!Objects.equal(mediaUrl, that.mediaUrl)) return false;
        return mediaType == that.mediaType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mediaUrl, mediaType);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("mediaUrl", mediaUrl).add("mediaType", mediaType).toString();
    }
}
