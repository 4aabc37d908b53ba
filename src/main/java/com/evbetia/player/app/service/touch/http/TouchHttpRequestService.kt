/*
 * Sends a GET request to a given URL through the Retrofit API interface and handles the JSON reply
 * asynchronously in one shared callback. Each reply body is parsed into TouchHttpResponse. Unless
 * success is false, its eventData goes to the remote property store and its event name goes to the
 * events handler. Failures and empty bodies are only logged.
 */
package com.evbetia.player.app.service.touch.http

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore
import com.evbetia.player.model.retrofit.Retrofit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TouchHttpRequestService(
    private val eventsHandler: EventsHandler,
    private val propertyStore : RemoteEventPropertiesStore
) : Loggable() {

    val gson: Gson = Gson()

    val callback: Callback<JsonObject> = object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, jsonResponse: Response<JsonObject>) {
            val responseBody = jsonResponse.body()
            if (responseBody != null) {
                val response = gson.fromJson(responseBody, TouchHttpResponse::class.java)
                // A missing success field is null, not false, so such a reply is handled as a
                // success.
                if (response.success == false) {
                    logError("failed response. Error: ${response.error}")
                }
                else {
                    val event = response.data?.event
                    val eventData: JsonObject? = response.data?.eventData;

                    // eventData is passed to the store before the event is dispatched.
                    if(eventData !== null) {
                        propertyStore.onRemoteEventReceived(eventData);
                    }
                    if(event != null) {
                        eventsHandler.onEvent(listOf(event))
                    }
                }
            }
            else {
                logError("responseBody is null")
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            logError("response to ${call.request().url} is failed.", t)
        }
    }


    fun performHttpRequest(url: String) {
        logTrace("Performing request to: $url")
        Retrofit.getApiInterface().genericGetRequest(url).enqueue(callback)
    }
}
