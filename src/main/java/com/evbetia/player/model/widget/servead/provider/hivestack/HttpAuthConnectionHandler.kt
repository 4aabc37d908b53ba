/*
 * Adds an hs-auth request header that carries the configured API key, but only when the provider's
 * vendor id is hivestack. onResponse always returns false.
 */
package com.evbetia.player.model.widget.servead.provider.hivestack

import com.evbetia.player.model.update.IHttpConnHandler
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData
import java.net.HttpURLConnection

internal class HttpAuthConnectionHandler(private val providerData: ServeAdProviderData) :
        IHttpConnHandler {

    private val HS_AUTH_HEADER_NAME = "hs-auth"
    private val HIVESTACK = "hivestack"
    private val API_KEY_HEADER_NAME = "apikey"

    override fun initConnection(connection: HttpURLConnection) {
        addHsAuthHeaderIfHivestack(connection)
    }

    private fun addHsAuthHeaderIfHivestack(connection: HttpURLConnection) {
        if (providerData.vendor?.id == HIVESTACK) {
            val key = providerData.configParamsHivestackApiKey
            // A null key or the literal text "null" adds no header. For example, key abc123 gives
            // the header value "apikey abc123".
            if (key != null && key != "null") {
                connection.setRequestProperty(HS_AUTH_HEADER_NAME, "$API_KEY_HEADER_NAME $key")
            }
        }
    }

    override fun onResponse(connection: HttpURLConnection): Boolean {
        return false
    }
}
