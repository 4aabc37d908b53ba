package com.evbetia.player.app.devicemanagement.domain

/**
 * Each operation reports its outcome as a Result, which the helper returns unchanged.
 */
interface DeviceModelUseCase {
    suspend fun restartDevice(): Result<Unit>
    suspend fun clearAppCache(): Result<Unit>
    suspend fun getScreenCapture(): Result<ScreenCapturePayload>
    suspend fun getVolumeLevel(): Result<Int?>
    suspend fun setMuted(muted: Boolean): Result<Unit>
}
