package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * One tweet as parsed by TwitterApi.
 */
public class TwitterEntry extends SocialMedia {

    /**
     * A tweet with a photo (content URL) is an image, otherwise text, unless a type was set.
     */
    @Override
    public MediaType getMediaType() {
        MediaType type = super.getMediaType();
        if (type != null) {
            return type;
        }
        return getContentUrl() != null ? MediaType.image : MediaType.text;
    }

    @Override
    public String getTextTitle() {
        return getUserName() != null ? "@" + getUserName() : null;
    }
}
