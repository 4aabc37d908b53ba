/*
 * Image kind of WebMedia, with no state of its own. createMedia builds it for MediaType.image.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

/**
 * Image loaded from a URL.
 */
public class WebImage extends WebMedia<WebImage> {

    public WebImage(String labelPrefix, CharSequence url, String cachePrefix) {
        super(labelPrefix, url, cachePrefix);
    }

    /**
     * @param name cache name under cachePrefix
     */
    public WebImage(String labelPrefix, CharSequence url, String cachePrefix, String name) {
        // A given name replaces the URL hash in the cache name.
        super(labelPrefix, url, cachePrefix, name);
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.image;
    }
}
