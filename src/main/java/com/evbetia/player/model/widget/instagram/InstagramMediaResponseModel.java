package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the Instagram media list ("data" array), with the fields InstagramApi asks for.
 */
public class InstagramMediaResponseModel {

    @SerializedName("id")
    private String id;

    @SerializedName("media_url")
    private String mediaUrl;

    /** IMAGE, VIDEO or CAROUSEL_ALBUM. */
    @SerializedName("media_type")
    private String mediaType;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("username")
    private String username;

    @SerializedName("caption")
    private String caption;

    public String getId() {
        return id;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getCaption() {
        return caption;
    }
}
