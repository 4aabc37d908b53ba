package com.evbetia.player.app.service.events.tokenrequest

/**
 * Body of the backend's Ably token request: the environment, the brand and the channels to grant.
 */
data class TokenRequest(
    var envType: String? = null,
    var brand: String? = null,
    val channels: MutableList<Channels> = mutableListOf()
)
