/*
 * Sets an hs-auth header to "apiKey <value>" from the apiKey config entry, so k1 gives "apiKey
 * k1". onResponse always returns false.
 */
package com.evbetia.player.model.widget.servead.provider.vast

import com.evbetia.player.model.update.IHttpConnHandler
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData
import java.net.HttpURLConnection

internal class AdsHttpConnectionHandler(private val providerData: ServeAdProviderData) :
        IHttpConnHandler {

    private val HS_AUTH_HEADER_NAME = "hs-auth"

    private val API_KEY = "apiKey"

    override fun initConnection(connection: HttpURLConnection) {
        val apiKey = providerData.configParams?.get(API_KEY)
        // Missing config params or a missing apiKey entry leave the connection without the header.
        if (apiKey != null) {
            connection.setRequestProperty(HS_AUTH_HEADER_NAME, "$API_KEY $apiKey")
        }
    }

    override fun onResponse(connection: HttpURLConnection): Boolean {
        return false
    }
}
