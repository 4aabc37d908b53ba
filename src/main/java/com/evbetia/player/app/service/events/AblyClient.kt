/*
 * Wraps an Ably realtime connection that gets its tokens through a callback. Each time Ably asks
 * for a token, the callback posts the shared tokenRequest (environment, brand and the topics added
 * so far) to the player backend and copies the reply into an Ably token request. subscribe adds
 * the topic to tokenRequest, then attaches a listener to a channel on the current client that
 * forwards each message's data as text. start closes the current client, builds a new one and
 * connects it. stop unsubscribes the tracked channels and closes the connection.
 */
package com.evbetia.player.app.service.events

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.events.models.Message
import com.evbetia.player.app.service.events.tokenrequest.Channels
import com.evbetia.player.app.service.events.tokenrequest.TokenRequest
import com.evbetia.player.model.retrofit.Retrofit

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.rest.Auth
import io.ably.lib.types.AblyException
import io.ably.lib.types.ClientOptions

class AblyClient(private val appContext: IAppContext) : IAblyClient, ConnectionStateListener {
    companion object {
        private const val ABLY_TOKEN_URI = "PlayerBackend/ably/request-token"
        private val TAG: String = AblyClient::class.java.simpleName
    }

    private val logger: ILogger = AppContext.logger()
    private val channels = mutableListOf<Channel>()

    /**
     * The auth callback reads this object each time it asks for a token, so topics added later are
     * sent with the next token request.
     */
    private var tokenRequest: TokenRequest = TokenRequest().apply {
        envType = appContext.envConf.profileConf.envProfile.profileId
        brand = appContext.playerInfo.playerBrand
    }

    /**
     * Created during construction; start closes this instance and replaces it with a new one.
     */
    private var ablyRealtime: AblyRealtime = initAblyClient()

    override fun subscribe(topic: String, listener: MessageListener) {
        logger.info(TAG, "subscribing to topic: $topic")

        try {
            // The topic is added before the Ably calls below, so it stays in tokenRequest even if
            // they throw; subscribing to the same topic twice adds it twice.
            tokenRequest.channels.add(Channels(topic))

            val targetChannel = ablyRealtime.channels.get(topic)
            // Each Ably message's data is turned into a string before it reaches the listener, so
            // listeners only ever see text.
            targetChannel.subscribe { message ->
                listener.onMessage(Message(message.data.toString()))
            }

            channels.add(targetChannel)

        } catch (e: AblyException) {
            logger.error(TAG, "can not subscribe to topic: $topic", e)
        }
    }

    override fun start() {
        // Closing first means calling start more than once does not leave an earlier connection
        // open beside the new one.
        ablyRealtime.close()
        ablyRealtime = initAblyClient()
        logger.info(TAG, "start")

        try {
            ablyRealtime.connection.on(this)
            ablyRealtime.options.autoConnect = true
            ablyRealtime.connect()

        } catch (e: AblyException) {
            logger.error(TAG, "ablyRealtime connection error", e)
        }
    }

    private fun initAblyClient(): AblyRealtime {
        val ablyClientOptions = ClientOptions()
            .apply {
                authCallback = Auth.TokenCallback {
                    // Runs whenever Ably needs a token. The HTTP call is synchronous, and the !!
                    // throws if no server URL is resolved for this path.
                    val ablyRequestTokenUrl = appContext.getServerUrl(ABLY_TOKEN_URI)!!
                    val response = Retrofit.apiInterface
                        .ablyRequestToken(ablyRequestTokenUrl, tokenRequest)
                        .execute()
                        .body()

                    val tokenResult = response?.token

                    logger.trace(TAG, "AblyRequestToken.Result: ${response?.success}")

                    Auth.TokenRequest().apply {
                        keyName = response?.token?.keyName
                        // When the response or its token is missing, ttl and timestamp fall back
                        // to 0 and the other fields to null, so no exception is thrown here.
                        ttl = tokenResult?.ttl ?: 0
                        timestamp = tokenResult?.timestamp ?: 0
                        capability = tokenResult?.capability
                        nonce = tokenResult?.nonce
                        mac = tokenResult?.mac
                    }
                }
            }

        return AblyRealtime(ablyClientOptions)
    }

    override fun stop() {
        logger.info(TAG, "stop")

        // Unsubscribes every channel recorded by subscribe and forgets them. The topics remain in
        // tokenRequest.
        channels.forEach { it.unsubscribe() }
        channels.clear()

        // Turned off before closing, so this closed client is marked not to connect automatically.
        ablyRealtime.options.autoConnect = false

        ablyRealtime.close()
    }

    override fun onConnectionStateChanged(state: ConnectionStateListener.ConnectionStateChange) {
        logger.info(TAG, "ably client connection state changed. current: ${state.event}")
    }
}
