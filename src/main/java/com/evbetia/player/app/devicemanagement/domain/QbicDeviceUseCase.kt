/*
 * Implements the device model contract for Qbic devices without touching the device. Restart,
 * cache clearing, screen capture, mute and volume reading each return a failed Result with an
 * UnsupportedOperationException.
 */
package com.evbetia.player.app.devicemanagement.domain

import javax.inject.Inject

class QbicDeviceUseCase @Inject constructor() : DeviceModelUseCase {

    override suspend fun restartDevice(): Result<Unit> {
        return Result.failure(unsupported("Restart"))
    }

    override suspend fun clearAppCache(): Result<Unit> {
        return Result.failure(unsupported("Clear app cache"))
    }

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> {
        return Result.failure(unsupported("Screen capture"))
    }

    override suspend fun setMuted(muted: Boolean): Result<Unit> {
        return Result.failure(unsupported("Mute/unmute"))
    }

    override suspend fun getVolumeLevel(): Result<Int> {
        return Result.failure(unsupported("Volume level"))
    }

    /**
     * Puts the action name and the Qbic label into the message; the exception is returned inside a
     * Result, never thrown.
     */
    private fun unsupported(action: String): UnsupportedOperationException =
        UnsupportedOperationException("$action not implemented for Qbic devices yet")
}
