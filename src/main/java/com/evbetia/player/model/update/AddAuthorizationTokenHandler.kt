/*
 * Decorates an HTTP connection handler so that every connection carries a Basic Authorization
 * header built from the token, then delegates to any wrapped handler. The extension installs this
 * wrapper around an update handler's existing connHandler only when a non-blank token is
 * available.
 */
package com.evbetia.player.model.update

import com.evbetia.player.model.widget.rss.TokenData
import org.apache.commons.lang3.StringUtils
import java.io.IOException
import java.net.HttpURLConnection

open class AddAuthorizationTokenHandler(
    private val tokenData: TokenData,
    private val connHandler: IHttpConnHandler? = null
) : IHttpConnHandler {
    @Throws(IOException::class)
    override fun initConnection(connection: HttpURLConnection) {
        // The header is set before delegating, so a wrapped handler that sets Authorization again
        // would replace it.
        connection.setRequestProperty("Authorization", "Basic " + tokenData.token)
        connHandler?.initConnection(connection)
    }

    @Throws(IOException::class)
    override fun onResponse(connection: HttpURLConnection?): Boolean = connHandler?.onResponse(connection)?: false
}

fun HttpBinaryUpdateHandler<*>.addAuthorizationToken(tokenData: TokenData?) {
    // With one argument, isNoneBlank is false for a null, empty or whitespace-only token, so no
    // wrapper is added in those cases.
    if(tokenData != null && StringUtils.isNoneBlank(tokenData.token)) {
        connHandler = AddAuthorizationTokenHandler(tokenData, connHandler)
    }
}
