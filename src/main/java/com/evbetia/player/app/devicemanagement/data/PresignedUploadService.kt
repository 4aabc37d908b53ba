/*
 * Uploads a byte array to a presigned URL on the injected IO dispatcher and returns the resulting
 * download URL as a Result. The request is checked first for a non-blank URL, the PUT method and
 * non-empty content. A request that fails these checks becomes a failure without any network call.
 * The upload goes through the Retrofit Api, and any exception it throws is logged and returned as
 * a failure instead of propagating.
 */
package com.evbetia.player.app.devicemanagement.data

import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.PresignedUploadRequest
import com.evbetia.player.model.retrofit.Api
import java.net.HttpURLConnection
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal class PresignedUploadService @Inject constructor(
    private val api: Api,
    private val logger: ILogger,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher,
) {

    suspend fun upload(
        uploadRequest: PresignedUploadRequest,
        bytes: ByteArray,
    ): Result<String> = withContext(ioDispatcher) {
        // A blank upload URL counts as missing, so both "" and "   " fail here.
        val uploadUrl = uploadRequest.uploadUrl.takeIf { it.isNotBlank() }
            ?: return@withContext Result.failure(IllegalArgumentException("Missing uploadUrl for presigned upload"))

        if (!uploadRequest.method.equals(UPLOAD_METHOD, ignoreCase = true)) {
            return@withContext Result.failure(
                IllegalArgumentException("Unsupported presigned upload method: ${uploadRequest.method}")
            )
        }

        if (bytes.isEmpty()) {
            return@withContext Result.failure(IllegalArgumentException("Upload content is empty"))
        }

        // runCatching turns the error() below, and any exception from the Api call, into
        // Result.failure. onFailure only logs and passes the same Result through.
        runCatching {
            val body = bytes.toRequestBody(uploadRequest.contentType.toMediaTypeOrNull())
            val response = api.uploadToPresignedUrl(uploadUrl, uploadRequest.contentType, body)

            try {
                // Only 200, 201 and 204 count as success. A 202 or a redirect fails with the code,
                // the message and the error body text.
                if (response.code() !in SUCCESS_RESPONSE_CODES) {
                    error("Presigned upload failed: ${response.code()} ${response.message()} ${response.errorBody()?.string().orEmpty()}")
                }

                // Without an explicit download URL, the upload URL minus its query string is used
                uploadRequest.downloadUrl?.takeIf { it.isNotBlank() }
                    ?: uploadUrl.substringBefore('?')
            } finally {
                // Both bodies are closed on every path, including after the error body has been
                // read for the message.
                response.body()?.close()
                response.errorBody()?.close()
            }
        }.onFailure { throwable ->
            logger.error(this@PresignedUploadService, "Presigned upload failed", throwable)
        }
    }

    private companion object {
        private const val UPLOAD_METHOD = "PUT"
        private val SUCCESS_RESPONSE_CODES = setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT)
    }
}
