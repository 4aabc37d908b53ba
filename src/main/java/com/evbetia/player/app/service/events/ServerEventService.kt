/*
 * Carries backend events into the app. subscribeEvents builds a topic from the player events
 * prefix and a channel id, then registers one shared listener with the realtime client. That
 * listener parses each text payload as JSON into a RemoteEvent and passes it to the injected
 * EventsHandler. start and stop are passed straight to the realtime client.
 */
package com.evbetia.player.app.service.events

import com.google.gson.Gson
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.events.models.Message
import com.evbetia.player.app.service.events.models.RemoteEvent

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ServerEventService(private val ablyClient: IAblyClient) : IServerEventsService, KoinComponent {

    companion object {
        private val TAG: String = ServerEventService::class.java.simpleName
        private const val CHANNEL_PLAYER_EVENT = "playerEvents"
        private val logger: ILogger = AppContext.logger()
    }

    private val gson = Gson()
    private val eventsHandler: EventsHandler by inject()

    private val eventsListener = object : MessageListener {
        override fun onMessage(message: Message) {
            logger.info(TAG, "Received event message. Payload: ${message.payload}")
            // Gson maps the JSON text onto RemoteEvent. eventsHandler is a lazy Koin injection, so
            // it is first resolved when a message arrives here.
            val remoteEvent: RemoteEvent = gson.fromJson(message.payload, RemoteEvent::class.java)
            eventsHandler.onRemoteEvent(remoteEvent)
        }
    }

    override fun subscribeEvents(channelId: String) {
        // For example, channelId abc gives the topic playerEvents/abc; every channel uses the same
        // eventsListener.
        ablyClient.subscribe("$CHANNEL_PLAYER_EVENT/$channelId", eventsListener)
    }

    override fun start() {
        ablyClient.start()
    }

    override fun stop() {
        ablyClient.stop()
    }
}
