/*
 * Contract for a realtime client that starts, subscribes topics to listeners and stops.
 */
package com.evbetia.player.app.service.events

interface IAblyClient {
    fun start()
    fun subscribe(topic: String, listener: MessageListener)
    fun stop()
}
