package com.evbetia.player.app.service.events.models

/**
 * The creative an event asks to play and the parameters passed to it.
 */
data class RemoteEventData(
    val creativeKey: String? = null,
    val creativeParams: Map<String, Any>? = null
)
