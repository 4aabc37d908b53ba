package com.evbetia.player.app.service.events.tokenrequest

/**
 * A signed Ably token request, as issued by the backend.
 */
data class Token(
    val keyName: String? = null,
    val ttl: Long = 0,
    val timestamp: Long = 0,
    val capability: String? = null,
    val nonce: String? = null,
    val mac: String? = null
)
