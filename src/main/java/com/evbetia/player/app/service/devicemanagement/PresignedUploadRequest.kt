/*
 * Upload target for a screen capture, by default a PNG body sent with PUT.
 */
package com.evbetia.player.app.service.devicemanagement

data class PresignedUploadRequest(
    val uploadUrl: String,
    val downloadUrl: String? = null,
    val method: String = "PUT",
    val contentType: String = "image/png",
)
