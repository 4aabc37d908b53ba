package com.evbetia.player.app.service.events.tokenrequest

/**
 * The backend's answer to a token request; the token fields are handed to Ably as its token request.
 */
data class TokenResponse(
    val success: Boolean = false,
    val token: Token? = null
)
