package com.evbetia.player.app.service.events.models

/**
 * A message received on a server events channel; the payload is the message data as text.
 */
data class Message(val payload: String)
