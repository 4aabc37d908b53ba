package com.evbetia.player.app.service.events.tokenrequest

/**
 * One channel asked for in a token request.
 */
data class Channels(val topic: String)
