/*
 * Describes where to upload a debug log bundle, by default a zip body sent with PUT.
 */
package com.evbetia.player.app.service.devicemanagement

data class DebugLogUploadRequest(
    val uploadUrl: String,
    val downloadUrl: String? = null,
    val method: String = "PUT",
    val contentType: String = "application/zip",
)
