/*
 * Result payload giving an uploaded capture's URL, MIME type and capture time in milliseconds.
 */
package com.evbetia.player.app.service.devicemanagement

data class ScreenCaptureUploadResult(
    val url: String,
    val mimeType: String,
    val capturedAtMillis: Long
): ActionResultPayload
