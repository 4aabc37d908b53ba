/*
 * Carries out device-management actions for one device model. Reboot, screen capture and hardware
 * volume go to a controller on an IO dispatcher. Mute and unmute keep the Android music stream in
 * step with the controller's volume. A volatile field shared across calls holds the last nonzero
 * volume, so an unmute can restore the level from before the mute. Failures are logged, and
 * clearing the app cache always fails as unsupported.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.media.AudioManager
import com.evbetia.player.app.log.ILogger
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class TclDsDeviceUseCase @Inject constructor(
    private val controller: TclDsDeviceController,
    private val audioManager: AudioManager?,
    private val logger: ILogger,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher,
) : DeviceModelUseCase {

    /**
     * Volatile so a level saved by a mute on one IO thread is seen by a later unmute on another
     * thread. It stays null until a mute finds a volume above zero.
     */
    @Volatile
    private var lastNonZeroVolume: Int? = null

    override suspend fun restartDevice(): Result<Unit> = withContext(ioDispatcher) {
        controller.reboot()
            .onFailure { logger.error(this@TclDsDeviceUseCase, "TCL DS reboot failed", it) }
    }

    override suspend fun clearAppCache(): Result<Unit> =
        Result.failure(unsupported("Clear app cache"))

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> = withContext(ioDispatcher) {
        controller.captureScreen()
            .onFailure { logger.error(this@TclDsDeviceUseCase, "TCL DS screen capture failed", it) }
    }

    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        val audio = audioManager ?: return@withContext Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )

        runCatching {
            // The authority check runs before any audio change, so if it fails the stream and the
            // controller are left untouched.
            controller.verifyAuthority().getOrThrow()

            if (muted) {
                val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Muting when the volume is already 0 keeps the level saved earlier instead of
                // overwriting it with 0.
                if (current > 0) {
                    lastNonZeroVolume = current
                }
                audio.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_MUTE,
                    0
                )
                controller.setVolume(0).getOrThrow()
            } else {
                audio.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_UNMUTE,
                    0
                )
                // The target is the stream's volume after unmute, else the saved level, else a
                // default. For example, if the stream reads 0, nothing is saved and the maximum is
                // 15, the target is 1.
                val unmutedTarget = audio
                    .getStreamVolume(AudioManager.STREAM_MUSIC)
                    .takeIf { it > 0 }
                    ?: lastNonZeroVolume
                    ?: defaultUnmutedVolume(audio, AudioManager.STREAM_MUSIC)
                audio.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    unmutedTarget,
                    0
                )
                controller.setVolume(unmutedTarget).getOrThrow()
            }
        }.recoverCatching { throwable ->
            // Security failures are kept as they are; anything else is wrapped.
            if (throwable is SecurityException) throw throwable
            throw IllegalStateException("TCL DS mute operation failed", throwable)
        }.onFailure { logger.error(this@TclDsDeviceUseCase, "TCL DS mute operation failed", it) }
    }

    /**
     * Unlike the other calls, this reads on the caller's thread without the IO dispatcher. A muted
     * stream reports 0 whatever its stored volume.
     */
    override suspend fun getVolumeLevel(): Result<Int> {
        val audio = audioManager ?: return Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        return runCatching {
            val isMuted = audio.isStreamMute(AudioManager.STREAM_MUSIC)
            if (isMuted) 0 else audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    private fun defaultUnmutedVolume(audio: AudioManager, stream: Int): Int {
        val maxVolume = audio.getStreamMaxVolume(stream)
        // Integer division: a maximum of 15 gives 1, and a maximum of 7 gives 0, which is raised
        // to 1. So unmute never targets 0.
        return (maxVolume / 10).coerceAtLeast(1)
    }

    private fun unsupported(action: String): UnsupportedOperationException =
        UnsupportedOperationException("$action not implemented for TCL DS devices yet")
}
