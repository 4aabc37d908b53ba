/*
 * Contract for a server events service that starts, subscribes by channel id and stops.
 */
package com.evbetia.player.app.service.events

interface IServerEventsService {
    fun start()
    fun subscribeEvents(channelId: String)
    fun stop()
}
