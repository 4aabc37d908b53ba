package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.List;

/**
 * Media item identified by the URL it is loaded from.
 */
public interface IWebMedia {
    CharSequence getUrl();

    MediaType getMediaType();

    List<String> getCacheNames();
}
