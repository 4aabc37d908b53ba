/*
 * Runs device commands on Amazon hardware through a device management service, switching each call
 * onto the injected IO dispatcher. Every service-backed operation checks a runtime permission
 * first, then does its work inside the connector's withService block, logs any failure and returns
 * the Result that block yields. requireSuccess turns API responses outside the 2xx range into
 * exceptions. Cache clearing and screen capture always return an UnsupportedOperationException
 * failure.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.amazon.ads.ema.api.model.ApiResponse
import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector
import com.evbetia.player.app.log.ILogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Implementation of [DeviceModelUseCase] for Amazon devices, backed by the device management service.
 */
class AmazonDeviceUseCase @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val serviceConnector: AmazonDeviceServiceConnector,
    private val logger: ILogger,
    @param:Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) : DeviceModelUseCase {

    override suspend fun restartDevice(): Result<Unit> = withContext(ioDispatcher) {
        // A missing permission returns early, so withService is never called and nothing is logged
        // for that failure.
        ensurePermissionGranted().onFailure { return@withContext Result.failure(it) }
        serviceConnector.withService { deviceManagement ->
            val response = deviceManagement.rebootDevice(REBOOT_DELAY_SECONDS)
            // Any code outside 200..299 throws here and ends the block.
            requireSuccess(response, "rebootDevice")
        }.onFailure { throwable ->
            logger.error(this@AmazonDeviceUseCase, "Amazon reboot failed", throwable)
        }
    }

    override suspend fun clearAppCache(): Result<Unit> {
        return Result.failure(unsupported("Clear app cache"))
    }

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> {
        return Result.failure(unsupported("Screen capture"))
    }

    override suspend fun getVolumeLevel(): Result<Int?> = withContext(ioDispatcher) {
        ensurePermissionGranted().onFailure { return@withContext Result.failure(it) }
        serviceConnector.withService { deviceManagement ->
            runCatching { deviceManagement.hdmiStatus?.data?.audio?.volume }.getOrNull()
        }.onFailure { throwable ->
            logger.error(this@AmazonDeviceUseCase, "get volume level failed", throwable)
        }
    }

    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        ensurePermissionGranted().onFailure { return@withContext Result.failure(it) }
        serviceConnector.withService { deviceManagement ->
            // The service only offers a toggle, so skip it when the state already matches.
            val current = runCatching { deviceManagement.hdmiStatus?.data?.audio?.muted }.getOrNull()
            // An unreadable state (null) still toggles. For example, muted=true with current=false
            // toggles, while current=true returns without calling the service.
            if (current != null && current == muted) {
                return@withService
            }

            val response = deviceManagement.toggleMute()
            requireSuccess(response, "toggleMute")

            val newStatus = runCatching { deviceManagement.hdmiStatus?.data?.audio?.muted }.getOrNull()
            // A mismatch after the toggle is only logged as a warning, and the result still
            // succeeds.
            if (newStatus != null && newStatus != muted) {
                logger.warn(this@AmazonDeviceUseCase, "Mute state mismatch after toggle (expected=$muted, actual=$newStatus)")
            }
        }.onFailure { throwable ->
            logger.error(this@AmazonDeviceUseCase, "Amazon mute/unmute failed", throwable)
        }
    }

    private fun requireSuccess(response: ApiResponse, action: String) {
        // For example, 204 passes, while 302 or 500 throws with the code and the message, or an
        // empty string if the message is null.
        if (response.code !in 200..299) {
            throw IllegalStateException("$action failed: code=${response.code}, message=${response.message.orEmpty()}")
        }
    }

    private fun ensurePermissionGranted(): Result<Unit> {
        // The permission is checked again on every call, so a grant or revocation at runtime takes
        // effect on the next operation.
        val granted = ContextCompat.checkSelfPermission(context, PERMISSION_DEVICE_MANAGEMENT) == PackageManager.PERMISSION_GRANTED
        return if (granted) {
            Result.success(Unit)
        } else {
            Result.failure(SecurityException("Amazon device management permission not granted"))
        }
    }

    private fun unsupported(action: String) =
        UnsupportedOperationException("$action not implemented for Amazon devices yet")

    companion object {
        private const val PERMISSION_DEVICE_MANAGEMENT = "com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"
        private const val REBOOT_DELAY_SECONDS = 0
    }
}
