/*
 * Serves device commands for TCL devices: restart, cache clearing and screen capture always fail
 * with UnsupportedOperationException, while mute and volume reads use the optional AudioManager on
 * STREAM_MUSIC. Both audio methods fail when no AudioManager was injected, and only setMuted moves
 * onto the IO dispatcher.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.media.AudioManager
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class TclDeviceUseCase @Inject constructor(
    private val audioManager: AudioManager?,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) : DeviceModelUseCase {

    override suspend fun restartDevice(): Result<Unit> =
        Result.failure(unsupported("Restart"))

    override suspend fun clearAppCache(): Result<Unit> =
        Result.failure(unsupported("Clear app cache"))

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> =
        Result.failure(unsupported("Screen capture"))

    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        // A null manager returns before runCatching, so it is never wrapped as
        // IllegalStateException.
        val manager = audioManager ?: return@withContext Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        runCatching {
            val direction = if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
            // Flags of 0 request no volume UI or sound while toggling mute on STREAM_MUSIC.
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { throwable ->
                // Security errors are passed through unchanged; anything else is wrapped
                if (throwable is SecurityException) return@withContext Result.failure(throwable)
                Result.failure(IllegalStateException("Mute operation failed", throwable))
            }
        )
    }

    override suspend fun getVolumeLevel(): Result<Int> {
        val manager = audioManager ?: return Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        // Unlike setMuted, this runs on the caller's context and returns any thrown exception
        // unwrapped, SecurityException included.
        return runCatching { manager.getStreamVolume(AudioManager.STREAM_MUSIC) }
    }

    private fun unsupported(action: String): UnsupportedOperationException =
        UnsupportedOperationException("$action not implemented for TCL devices yet")
}
