package com.evbetia.player.app.devicemanagement.domain

/**
 * A captured screen image; savedPath is set when the image was also kept on storage.
 */
data class ScreenCapturePayload(
    val bytes: ByteArray,
    val savedPath: String? = null,
)
