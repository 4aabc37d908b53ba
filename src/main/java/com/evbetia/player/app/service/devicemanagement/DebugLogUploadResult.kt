/*
 * Result payload recording where an uploaded debug log bundle is stored and when.
 */
package com.evbetia.player.app.service.devicemanagement

data class DebugLogUploadResult(
    val downloadUrl: String,
    val objectKey: String,
    val bundleType: String,
    val uploadedAtMillis: Long,
) : ActionResultPayload
