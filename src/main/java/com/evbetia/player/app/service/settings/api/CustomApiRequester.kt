/*
 * Polls one custom api setting on a background Timer and reports only changed response bodies.
 * start schedules performRequest at once and then every requestIntervalMillis. performRequest
 * enqueues an asynchronous GET or POST through the shared Retrofit api interface, so the timer
 * thread never waits on the network. Responses are compared with previousResponseBody under the
 * instance monitor that stop also holds, so nothing is reported once stop returns. Call start once
 * and before stop, because a cancelled Timer cannot schedule again.
 */
package com.evbetia.player.app.service.settings.api

import com.google.gson.JsonObject
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.model.retrofit.Retrofit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Timer
import java.util.TimerTask

/**
 * Requests the url of the custom api settings model on its refresh interval. When the response body
 * differs from the previous one, passes it to the result callback and, if the model asks for it,
 * stores it in the remote event properties and sends the model's event to the events handler.
 */
class CustomApiRequester(private val customApiRequestModel: CustomApiSettingModel, private val resultCallback: (key: String?, response: JsonObject?) -> Unit) : KoinComponent {
    companion object {
        private val TAG = CustomApiRequester::class.java.simpleName
        private const val minimumRequestIntervalSeconds = 1

        const val GET = "GET"
        const val POST = "POST"
    }

    private var previousResponseBody: JsonObject? = null
    private var stopped = false
    private val logger = AppContext.logger()
    private val timer = Timer()
    private val eventsHandler: EventsHandler by inject()

    /**
     * The interval comes from the model in seconds, is raised to at least one second and is
     * converted to milliseconds: refreshInterval 0 becomes 1000, and 30 becomes 30000.
     */
    val requestIntervalMillis: Long
        get() {
            var interval = customApiRequestModel.refreshInterval
            if (interval < minimumRequestIntervalSeconds) {
                interval = minimumRequestIntervalSeconds
            }
            return interval * 1000L
        }

    fun start() {
        logger.debug(TAG, "start for : " + customApiRequestModel.name)
        // Delay 0 fires the first request at once. The period uses fixed-delay scheduling, so a
        // late tick pushes back the ticks after it.
        timer.schedule(object : TimerTask() {
            override fun run() {
                performRequest()
            }
        }, 0, requestIntervalMillis)
    }

    @Synchronized
    fun stop() {
        // This is set under the same monitor as onResponse, so a response already in flight is
        // dropped rather than reported.
        stopped = true
        previousResponseBody = null
        logger.debug(TAG, "stop for : " + customApiRequestModel.name)
        timer.cancel()
    }

    private fun performRequest() {
        val apiInterface = Retrofit.getApiInterface()
        // A requestType other than exactly GET or POST sends nothing. Header pairs become a map,
        // so if a name is repeated the last pair wins.
        if (customApiRequestModel.requestType.equals(GET)) {
            val url = customApiRequestModel.url!!
            val headersMap = customApiRequestModel.headers.toMap()
            apiInterface.genericGetRequest(url, headersMap).enqueue(callback)
        } else if (customApiRequestModel.requestType.equals(POST)) {
            val url = customApiRequestModel.url!!
            val headersMap = customApiRequestModel.headers.toMap()
            apiInterface.genericPostRequest(url, customApiRequestModel.body, headersMap).enqueue(callback)
        }
    }

    private val callback = object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) = synchronized(this@CustomApiRequester) {
            // Retrofit gives a null body for unsuccessful status codes, so those are skipped. A
            // body equal in content to the last one is skipped too, so repeated identical
            // responses notify only once.
            if (stopped) return
            val responseBody = response.body()
            if (responseBody != null && responseBody != previousResponseBody) {
                previousResponseBody = responseBody
                logger.trace(TAG, "Response changed. " + customApiRequestModel.toString()
                                + " response code: " + response.code()
                                + "; response body: " + responseBody
                                + "; raw response: " + response.raw()
                )

                resultCallback.invoke(customApiRequestModel.propertyKey, responseBody)
                sendEvent(responseBody)
            }
        }

        // A failure leaves previousResponseBody unchanged, and the next timer tick simply tries
        // again.
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            logger.error(TAG, "request failure requestModel: " + customApiRequestModel.toString() + " error : " + t)
            t.printStackTrace()
        }
    }

    private fun sendEvent(response: JsonObject) {
        val eventName = customApiRequestModel.eventName
        // Both the flag and an event name are needed. The response is written to the remote event
        // properties store before onEvent is called.
        if (customApiRequestModel.sendEventOnResponse && eventName != null) {
            writeResponseDataToPropertyStore(response)
            eventsHandler.onEvent(listOf<String?>(eventName))
        }
    }

    private fun writeResponseDataToPropertyStore(response: JsonObject) {
        val remoteEventPropertiesStore = AppContext.getInstance().getRemoteEventPropertiesStore()
        remoteEventPropertiesStore.onRemoteEventReceived(response)
    }
}
