/*
 * Carries out remote device actions for Geniatech hardware: rebooting, muting or unmuting the
 * music stream, and reading its volume. Cache clearing and screen capture always return a failed
 * Result holding an UnsupportedOperationException. A reboot first goes through the device policy
 * manager when an admin component is active, and otherwise runs a root "reboot" command through
 * the runner. Rebooting and muting switch to the injected IO dispatcher. The policy and audio
 * managers may be null, and each path checks for that before using them.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import com.evbetia.player.app.devicemanagement.data.RootCommandRunner
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.util.DeviceAdminHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class GeniatechDeviceUseCase @Inject constructor(
    @ApplicationContext private val context: Context,
    private val logger: ILogger,
    private val rootCommandRunner: RootCommandRunner,
    private val devicePolicyManager: DevicePolicyManager?,
    private val audioManager: AudioManager?,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) : DeviceModelUseCase {

    override suspend fun restartDevice(): Result<Unit> = withContext(ioDispatcher) {
        val adminComponent = DeviceAdminHelper.getAdminComponent(context)
        val dpm = devicePolicyManager
        // Device admin reboot is tried only from API 24, with a policy manager and an active admin
        // component; otherwise the root command runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dpm != null && adminComponent != null && dpm.isAdminActive(adminComponent)) {
            logger.info(this@GeniatechDeviceUseCase, "Requesting reboot via DevicePolicyManager")
            // If the policy manager reboot throws, the failure is logged and the root reboot is
            // tried instead. The root path is therefore reached both here and in the else branch.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dpm.reboot(adminComponent)
                }
            }.recoverCatching { throwable ->
                logger.warn(
                    this@GeniatechDeviceUseCase,
                    "DevicePolicyManager reboot failed",
                    throwable
                )
                // getOrThrow rethrows a root failure, so the returned Result carries the root
                // error rather than the policy manager one.
                attemptRootReboot().getOrThrow()
            }
        } else {
            logger.debug(
                this@GeniatechDeviceUseCase,
                "DevicePolicyManager unavailable or admin inactive; using root reboot"
            )
            attemptRootReboot()
        }
    }

    override suspend fun clearAppCache(): Result<Unit> {
        return Result.failure(unsupported("Clear app cache"))
    }

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> {
        return Result.failure(unsupported("Screen capture"))
    }

    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        val audio = audioManager
            ?: return@withContext Result.failure(
                UnsupportedOperationException("Audio manager unavailable")
            )
        // SDK 23 and below use setStreamMute. Later versions send ADJUST_MUTE or ADJUST_UNMUTE and
        // show the system volume UI.
        runCatching {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                audio.setStreamMute(AudioManager.STREAM_MUSIC, muted)
            } else {
                val direction = if (muted) {
                    AudioManager.ADJUST_MUTE
                } else {
                    AudioManager.ADJUST_UNMUTE
                }
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
            }
            if (!muted) {
                nudgeActiveAudioSession(audio, AudioManager.STREAM_MUSIC)
            }
        }.recoverCatching { throwable ->
            if (throwable is SecurityException) throw throwable
            throw IllegalStateException("Mute operation failed", throwable)
        }
    }

    // Steps the volume one notch, then restores the previous level (at least 1).
    private fun nudgeActiveAudioSession(audio: AudioManager, stream: Int) {
        val max = audio.getStreamMaxVolume(stream)
        val current = audio.getStreamVolume(stream)
        // Example: with max 15 and current 15, the volume drops to 14 and is then set back to 15.
        // With current 0, it rises and is then set to 1.
        if (current < max) {
            audio.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0)
        } else {
            audio.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, 0)
        }
        audio.setStreamVolume(stream, current.coerceAtLeast(1), 0)
    }

    /**
     * Reads the raw music stream index, from 0 up to the stream maximum, on the caller's
     * dispatcher rather than the IO one.
     */
    override suspend fun getVolumeLevel(): Result<Int> {
        val audio = audioManager
            ?: return Result.failure(
                UnsupportedOperationException("Audio manager unavailable")
            )
        return runCatching {
            audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    private fun attemptRootReboot(): Result<Unit> = runCatching {
        val output = rootCommandRunner.run("reboot")
        // Runner output is added to the log line only when it is non-blank. A throwing runner is
        // logged and returned as the failed Result.
        val suffix = if (output.isBlank()) "" else ": $output"
        logger.info(this, "Root reboot issued$suffix")
    }.onFailure { throwable ->
        logger.error(this, "Root reboot failed", throwable)
    }

    private fun unsupported(action: String): UnsupportedOperationException =
        UnsupportedOperationException("$action not implemented for Geniatech devices yet")
}
