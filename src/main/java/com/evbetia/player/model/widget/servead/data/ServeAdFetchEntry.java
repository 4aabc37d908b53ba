/*
 * Immutable value built by a fetch provider from one ad of a server answer; each field is final
 * and set once in the constructor, and the getters only read it back.
 */
package com.evbetia.player.model.widget.servead.data;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.util.Objects;

/**
 * One ad returned by a fetch: its media, the URLs to call on play and on error, and its play
 * duration in milliseconds.
 */
public class ServeAdFetchEntry {
    private final String adId;
    private final String creativeId;
    private final MediaType mediaType;
    private final String mediaUrl;
    private final String impressionUrl;
    private final String errorUrl;
    private final int width;
    private final int height;
    /**
     * Play length in milliseconds; the VAST and Vistar providers convert their units to this
     * before constructing the entry.
     */
    private final long duration;

    public ServeAdFetchEntry(String adId, String creativeId, MediaType mediaType, String mediaUrl, String impressionUrl,
                             String errorUrl, int width, int height, long duration) {
        this.adId = adId;
        this.creativeId = creativeId;
        // The type passes through MediaType.safe before it is kept, so getMediaType returns that
        // result rather than the argument itself.
        this.mediaType = MediaType.safe(mediaType);
        this.mediaUrl = mediaUrl;
        this.impressionUrl = impressionUrl;
        this.errorUrl = errorUrl;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public String getAdId() {
        return adId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // Only ids, type, media URL and duration are printed; the impression and error URLs and
        // the size stay out of log output.
        return Objects.toStringHelper(this).add("adId", adId).add("creativeId", creativeId).add("mediaType", mediaType)
                .add("mediaUrl", mediaUrl).add("duration", duration).toString();
    }
}
