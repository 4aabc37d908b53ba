package com.evbetia.player.model.widget.base

import com.evbetia.player.model.base.MediaType

/**
 * Media item identified by the URL it is loaded from.
 */
interface IWebMedia {
    val url: CharSequence?

    val mediaType: MediaType

    val cacheNames: List<String>
}
