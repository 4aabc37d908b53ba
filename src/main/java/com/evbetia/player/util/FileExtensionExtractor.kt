/*
 * Text after the last dot of a URL's path, otherwise an empty string.
 */
package com.evbetia.player.util

import java.net.URI

fun getFileExtension(url: String?): String {
    return url?.let {
        val path = runCatching { URI(url).path }.getOrNull()
        path?.substringAfterLast('.', "")
    } ?: ""
}
