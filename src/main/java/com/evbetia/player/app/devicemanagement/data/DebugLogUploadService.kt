/*
 * Builds a debug-info zip from the current screen view, sends it with an HTTP PUT through the
 * Retrofit API, and reports where the bundle can be found. uploadDebugBundle does its work on the
 * injected IO dispatcher and wraps every failure in a Result instead of throwing. uploadZip
 * validates the method, tags the thread's network traffic and checks the response status. The
 * temporary zip is deleted after each upload attempt, whether it succeeded or not.
 */
package com.evbetia.player.app.devicemanagement.data

import android.net.TrafficStats
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DebugLogUploadRequest
import com.evbetia.player.app.service.devicemanagement.DebugLogUploadResult
import com.evbetia.player.model.retrofit.Api
import com.evbetia.player.util.DebugInfoUtil
import java.io.File
import java.net.HttpURLConnection
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Generates a debug bundle and uploads it to the backend-provided URL.
 */
class DebugLogUploadService @Inject constructor(
    private val api: Api,
    private val logger: ILogger,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) {

    private companion object {
        private const val UPLOAD_METHOD = "PUT"
        private const val BUNDLE_TYPE = "debug_info_zip"
        private const val TRAFFIC_STATS_TAG = 0x444C4F47
        /**
         * Only 200, 201 and 204 count as success, so any other 2xx code, such as 202, is reported
         * as a failure.
         */
        private val SUCCESS_RESPONSE_CODES = setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT)
    }

    /**
     * A blank uploadUrl, a missing app context, a method other than PUT or a non-success status
     * each produce a failed Result rather than an exception.
     */
    suspend fun uploadDebugBundle(uploadRequest: DebugLogUploadRequest): Result<DebugLogUploadResult> {
        return withContext(ioDispatcher) {
            return@withContext runCatching {
                val uploadUrl = uploadRequest.uploadUrl.takeIf { it.isNotBlank() }
                    ?: throw IllegalArgumentException("Missing uploadUrl for debug log upload")
                val appContext = AppContext.getInstance()
                    ?: throw IllegalStateException("Application context is unavailable")
                val zip = DebugInfoUtil.createDebugInfoZip(
                    (appContext as? AndroidAppContext)?.currentScreenView, false
                )
                try {
                    uploadZip(uploadRequest, zip!!)
                    val actualKey = uploadUrl.substringBefore('?')
                    // A non-blank downloadUrl from the request takes priority, and otherwise the
                    // query-free key is used.
                    val effectiveUrl = uploadRequest.downloadUrl?.takeIf { it.isNotBlank() } ?: actualKey
                    DebugLogUploadResult(
                        effectiveUrl,
                        actualKey,
                        BUNDLE_TYPE,
                        System.currentTimeMillis()
                    )
                } finally {
                    // The zip is only a temporary file; remove it whether or not the upload succeeded
                    if (zip.exists() && !zip.delete()) {
                        logger.warn(this@DebugLogUploadService, "Failed to delete temp debug zip ${zip.absolutePath}")
                    }
                }
            }
        }
    }

    private suspend fun uploadZip(
        uploadRequest: DebugLogUploadRequest,
        zipFile: File
    ) {
        // The comparison ignores case, so "put" passes while "POST" fails here before any network
        // call is made.
        if (!uploadRequest.method.equals(UPLOAD_METHOD, ignoreCase = true)) {
            throw IllegalArgumentException(
                "Unsupported debug log upload method: ${uploadRequest.method}"
            )
        }

        // The tag marks socket traffic from the current thread in TrafficStats, and the finally
        // block clears it so later work on the same pooled thread is not attributed to this
        // upload.
        TrafficStats.setThreadStatsTag(TRAFFIC_STATS_TAG)
        try {
            // An unparseable content type yields a null media type, and the request body reads
            // straight from the zip file.
            val requestBody = zipFile.asRequestBody(uploadRequest.contentType.toMediaTypeOrNull())
            val response = api.uploadDebugLogZip(
                uploadRequest.uploadUrl,
                uploadRequest.contentType,
                requestBody
            )
            if (response.code() !in SUCCESS_RESPONSE_CODES) {
                // The server's error body text is added to the failure message to help diagnosis.
                val errorBody = response.errorBody()?.string()
                throw IllegalStateException(
                    "Debug log upload failed: ${response.code()} ${response.message()} ${errorBody.orEmpty()}"
                )
            }
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }
}
