/*
 * Holds where a screen capture was written, its MIME type and its capture time.
 */
package com.evbetia.player.app.service.devicemanagement

data class ScreenCaptureResult(
    val outputPath: String,
    val mimeType: String,
    val capturedAtMillis: Long
)
