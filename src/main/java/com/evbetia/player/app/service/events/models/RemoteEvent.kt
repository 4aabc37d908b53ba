package com.evbetia.player.app.service.events.models

/**
 * A server event, parsed with Gson from a message payload such as
 * {"name":"sale","data":{"creativeKey":"k1","creativeParams":{"price":"9"}}}.
 */
data class RemoteEvent(
    val name: String? = null,
    val data: RemoteEventData? = null
)
