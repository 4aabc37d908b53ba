package com.evbetia.player.app.onboarding.repo

import android.net.TrafficStats
import android.util.Log

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus
import com.evbetia.player.app.onboarding.data.StatusType
import com.evbetia.player.app.onboarding.repo.api.OnboardingWebSocketApi
import com.evbetia.player.app.onboarding.repo.response.PairingStatusResponse
import com.evbetia.player.app.onboarding.repo.response.toPairingStatus

import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket client for receiving real-time pairing status updates from the onboarding server.
 * 
 * This class manages the WebSocket connection lifecycle for device pairing status updates.
 * It provides a flow-based interface for other components to observe pairing status changes.
 * 
 * Key responsibilities:
 * - Establish WebSocket connection to onboarding server
 * - Receive and parse real-time pairing status updates
 * - Manage connection lifecycle and error handling
 * - Provide flow-based interface for status observation
 * - Handle network traffic tagging for monitoring
 * 
 * @param okHttpClient The OkHttp client for WebSocket connections
 * @param externalScope The coroutine scope for use cases
 */
open class OnboardingWebSocketClient @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val gson: Gson,
    @VisibleForTesting val externalScope: CoroutineScope
) : OnboardingWebSocketApi {
    /** Current device ID being used for WebSocket subscription */
    private var deviceId: String? = null

    /** WebSocket instance for communication */
    private var webSocket: WebSocket? = null

    /** Internal flow for pairing status updates */
    @VisibleForTesting
    val _pairingStatus = MutableStateFlow<PairingStatus?>(null)

    /** Public flow for other components to observe pairing status changes */
    val pairingStatus = _pairingStatus.asStateFlow()

    /** Atomic boolean to track connection state */
    private var isConnected = AtomicBoolean(false)

    /**
     * Establishes a WebSocket connection to receive pairing status updates.
     * 
     * This method:
     * - Sets up network traffic tagging for monitoring
     * - Creates a WebSocket connection to the onboarding server
     * - Sets up listeners for connection events and messages
     * - Handles connection failures and cleanup
     * 
     * @param deviceId The device ID to subscribe to for status updates
     */
    override fun connectWebSocket(deviceId: String) {
        Log.d("OnboardingWebSocket", "Connecting WebSocket")
        // Tags socket traffic created on this thread for per-tag network accounting. The tag stays
        // on the thread after this call returns.
        TrafficStats.setThreadStatsTag(61453)
        this.deviceId = deviceId
        val baseUrl = AndroidAppContext.getInstance().onboardingWebSocketServerUrl
        // The server URL must be configured. If it is null, this throws before any socket is
        // created.
        val request = Request.Builder().url(baseUrl!!).build()
        // Returns at once while the connection is made asynchronously. isConnected stays false
        // until the server answers with a STOMP CONNECTED frame, not merely when the socket opens.
        webSocket = okHttpClient.newWebSocket(request, createWebSocketListener())
    }

    private fun createWebSocketListener(): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("OnboardingWebSocket", "WebSocket opened")
                // A STOMP session has to be established before subscribing, so only CONNECT is
                // sent here. SUBSCRIBE waits for the CONNECTED reply.
                webSocket.send(buildStompConnectFrame())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d("OnboardingWebSocket", "Message Text: $text")
                
                when {
                    text.startsWith("CONNECTED") -> {
                        Log.d("OnboardingWebSocket", "Connected to STOMP server")
                        // Here "connected" means the STOMP session is up. disconnect() relies on
                        // this to decide whether a DISCONNECT frame is sent.
                        isConnected.set(true)
                        // With no device ID set, the session stays open but nothing is subscribed,
                        // so no MESSAGE frames arrive.
                        deviceId?.let { id ->
                            webSocket.send(buildStompSubscribeFrame(id))
                        }
                    }
                    
                    text.startsWith("MESSAGE") -> {
                        // A MESSAGE frame without a blank line between headers and body yields
                        // null and is dropped without any status being emitted.
                        extractStompMessagePayload(text)?.let { payload ->
                            Log.d("OnboardingWebSocket", "Received payload: $payload")
                            externalScope.launch {
                                try {
                                    // Gson returns null for an empty payload. The !! turns that
                                    // into a NullPointerException, which is reported as
                                    // MESSAGE_PARSE_ERROR.
                                    val pairingStatusResponse = gson.fromJson(payload, PairingStatusResponse::class.java)!!
                                    val pairingStatus = pairingStatusResponse.toPairingStatus()
                                    // A StateFlow skips a value equal to its current one, so a
                                    // repeated identical status reaches collectors only once.
                                    _pairingStatus.emit(pairingStatus)
                                } catch (e: Exception) {
                                    // JsonSyntaxException extends JsonParseException, so it must
                                    // be tested first or it would be reported as JSON_PARSE_ERROR.
                                    val errorCode = when (e) {
                                        is JsonSyntaxException -> "JSON_SYNTAX_ERROR"
                                        is JsonParseException -> "JSON_PARSE_ERROR"
                                        is IllegalStateException -> "JSON_STATE_ERROR"
                                        else -> "MESSAGE_PARSE_ERROR"
                                    }
                                    Log.e("OnboardingWebSocket", "Message parsing error - Code: $errorCode, Message: ${e.message}")
                                    _pairingStatus.emit(
                                        PairingStatus(
                                            deviceId = this@OnboardingWebSocketClient.deviceId ?: "",
                                            status = StatusType.ERROR.toString(),
                                            additionalProperties = AdditionalProperties(
                                                errorCode = errorCode,
                                                errorMessage = "Message parsing error: ${e.message}"
                                            )
                                        )
                                    )
                                }
                            }
                        }
                    }
                    
                    // Any other frame, such as a bare newline heart-beat, matches no branch and is
                    // ignored.
                    text.startsWith("ERROR") -> {
                        val stompError = extractStompError(text)
                        Log.e("OnboardingWebSocket", "STOMP error - Code: ${stompError.errorCode}, Message: ${stompError.errorMessage}")
                        externalScope.launch {
                            _pairingStatus.emit(
                                PairingStatus(
                                    deviceId = deviceId ?: "",
                                    status = StatusType.ERROR.toString(),
                                    additionalProperties = AdditionalProperties(
                                        errorCode = stompError.errorCode,
                                        errorMessage = stompError.errorMessage
                                    )
                                )
                            )
                        }
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val errorCode = when {
                    // A non-null response means the HTTP upgrade itself was rejected. The status
                    // code (e.g. "401") then takes precedence over the exception type.
                    response != null -> response.code.toString()
                    t is java.net.ConnectException -> "CONNECTION_FAILED"
                    t is java.net.SocketTimeoutException -> "TIMEOUT"
                    t is java.net.UnknownHostException -> "HOST_NOT_FOUND"
                    t is javax.net.ssl.SSLException -> "SSL_ERROR"
                    else -> "WEBSOCKET_ERROR"
                }
                
                Log.e("OnboardingWebSocket", "WebSocket failure - Code: $errorCode, Message: ${t.message}")
                // Nothing reconnects from here. A failure is only reported as an ERROR status.
                isConnected.set(false)
                externalScope.launch {
                    _pairingStatus.emit(
                        PairingStatus(
                            deviceId = deviceId ?: "",
                            status = StatusType.ERROR.toString(),
                            additionalProperties = AdditionalProperties(
                                errorCode = errorCode,
                                errorMessage = "WebSocket connection failed: ${t.message}"
                            )
                        )
                    )
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("OnboardingWebSocket", "WebSocket closed: $reason")
                isConnected.set(false)
            }
        }
    }

    private fun buildStompConnectFrame(): String {
        // Offers STOMP 1.1 or 1.0. The client sends no heart-beats and asks the server for one
        // every 10000 ms. The frame ends with an empty line and a NUL terminator.
        return "CONNECT\n" +
               "accept-version:1.1,1.0\n" +
               "heart-beat:0,10000\n" +
               "\n\u0000"
    }

    private fun buildStompSubscribeFrame(deviceId: String): String {
        return "SUBSCRIBE\n" +
               "id:sub-0\n" +
               "destination:/device/$deviceId\n" +
               "\n\u0000"
    }

    private fun extractStompMessagePayload(stompFrame: String): String? {
        val bodyStart = stompFrame.indexOf("\n\n")
        return if (bodyStart != -1) {
            val body = stompFrame.substring(bodyStart + 2)
            Log.d("OnboardingWebSocket", "body: $body")
            body.removeSuffix("\u0000").trim() // Remove null terminator
        } else null
    }

    private fun extractStompErrorMessage(stompFrame: String): String {
        val messageRegex = "message:(.+?)(\n|$)".toRegex()
        val matchResult = messageRegex.find(stompFrame)
        Log.d("OnboardingWebSocket", "matchResult: $matchResult")
        return matchResult?.groupValues?.get(1) ?: "Unknown error"
    }

    private fun extractStompError(stompFrame: String): StompError {
        // Extract error code
        val errorCodeRegex = "error-code:(.+?)(\n|$)".toRegex()
        val errorCode = errorCodeRegex.find(stompFrame)
            ?.groupValues
            ?.get(1)
            ?.trim()

        // Try to extract error message from message header
        val messageRegex = "message:(.+?)(\n|$)".toRegex()
        var errorMessage = messageRegex.find(stompFrame)
            ?.groupValues
            ?.get(1)
            ?.trim()

        // If no message in header, try the body
        if (errorMessage.isNullOrEmpty()) {
            val bodyStart = stompFrame.indexOf("\n\n")
            errorMessage = if (bodyStart != -1) {
                val body = stompFrame.substring(bodyStart + 2)
                body.removeSuffix("\u0000").trim() // Remove null terminator
            } else null
        }

        // If still no message, use a default
        if (errorMessage.isNullOrEmpty()) {
            errorMessage = "Unknown error"
        }

        Log.d("OnboardingWebSocket", "Extracted error - Code: $errorCode, Message: $errorMessage")
        
        return StompError(
            errorCode = errorCode,
            errorMessage = errorMessage
        )
    }

    override fun disconnect() {
        Log.d("OnboardingWebSocket", "Disconnecting WebSocket")
        // DISCONNECT is only meaningful inside an established STOMP session. Before CONNECTED
        // arrives, the socket is just closed.
        if (isConnected.get()) {
            // Send STOMP DISCONNECT frame
            webSocket?.send("DISCONNECT\n\n\u0000")
        }
        // OkHttp sends the close frame after messages already queued, so a DISCONNECT sent above
        // goes out first. 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "Normal closure")
        // Once cleared, a repeated disconnect() sends nothing. deviceId is kept for the next
        // connectWebSocket call to overwrite.
        webSocket = null
        isConnected.set(false)
    }

    override fun isConnected(): Boolean {
        Log.d("OnboardingWebSocket", "isConnected: ${isConnected.get()}")
        return isConnected.get()
    }

    /**
     * errorCode is null when the ERROR frame has no error-code header. errorMessage always holds
     * at least "Unknown error".
     */
    data class StompError(
        val errorCode: String?,
        val errorMessage: String
    )
}
