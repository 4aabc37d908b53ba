/*
 * Carries out device actions on MINIX hardware: reboot, cache clearing, root screenshots, and mute
 * and volume on the music stream. Most calls switch to the injected IO dispatcher and return
 * Kotlin Result values, turning repository outcomes and platform exceptions into failures instead
 * of throwing them. Reboot uses DevicePolicyManager when an active admin exists and otherwise
 * sends a root "reboot" command. Screenshots are written by root screencap into the cache, read
 * into memory, and then copied by root to external storage if it is mounted. The only shared state
 * is the volatile path of the latest capture.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Environment
import com.evbetia.player.R
import com.evbetia.player.app.devicemanagement.data.RootCommandRunner
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceActionError
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository
import com.evbetia.player.util.DeviceAdminHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Device model use-case specialised for MINIX hardware.
 */
class MinixDeviceUseCase @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: DeviceManagementRepository,
    private val logger: ILogger,
    private val rootCommandRunner: RootCommandRunner,
    private val devicePolicyManager: DevicePolicyManager?,
    private val audioManager: AudioManager?,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher
) : DeviceModelUseCase {

    /**
     * Holds the path of the last successful capture: the external copy if export worked, otherwise
     * the cache file. It is volatile because it is written on the IO dispatcher and may be read
     * from other threads.
     */
    @Volatile
    private var lastCapturePath: String? = null

    override suspend fun restartDevice(): Result<Unit> = withContext(ioDispatcher) {
        val adminComponent = DeviceAdminHelper.getAdminComponent(context)
        // Root reboot is used below API 24 (no DevicePolicyManager.reboot), when there is no
        // DevicePolicyManager, no admin component, or the admin is not active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || devicePolicyManager == null || adminComponent == null || !devicePolicyManager.isAdminActive(adminComponent)) {
            logger.debug(this@MinixDeviceUseCase, "DevicePolicyManager unavailable or admin inactive; using root reboot")
            return@withContext attemptRootReboot()
        }

        logger.info(this@MinixDeviceUseCase, "Requesting reboot via DevicePolicyManager")
        // The inner SDK check repeats the guard above, so it is always true here and the API 24
        // call is only reached on N or later.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                devicePolicyManager.reboot(adminComponent)
            }
        }.recoverCatching { throwable ->
            logger.warn(this@MinixDeviceUseCase, "DevicePolicyManager reboot failed", throwable)
            // If the policy reboot throws, root is tried next, and the root failure is rethrown so
            // that it becomes the Result's error.
            attemptRootReboot().getOrThrow()
        }.map { }
    }

    /**
     * Any Success counts as success whatever its payload. A RequirePermission with a blank
     * description gets the fallback text "Permission required".
     */
    override suspend fun clearAppCache(): Result<Unit> = withContext(ioDispatcher) {
        when (val result = repository.clearAppCache()) {
            is DeviceActionResult.Success<*> -> Result.success(Unit)
            is DeviceActionResult.Error -> Result.failure(result.cause.toThrowable())
            is DeviceActionResult.RequirePermission -> Result.failure(
                UnsupportedOperationException(result.request.description.ifBlank { "Permission required" })
            )
        }
    }

    override suspend fun getScreenCapture(): Result<ScreenCapturePayload> = withContext(ioDispatcher) {
        runCatching {
            // This is a var because a successful export replaces it with the external file.
            var outputFile = prepareInternalOutputFile()
            val command = "screencap -p \"${outputFile.absolutePath}\""
            logger.debug(this@MinixDeviceUseCase, "Executing root screenshot command: $command")
            val rootOutput = rootCommandRunner.run(command)
            logger.debug(this@MinixDeviceUseCase, "Root response: ${rootOutput.ifEmpty { "<empty>" }}")
            // The output of screencap is not checked, so the file itself is the proof of success.
            // An empty or missing file is removed before the failure is raised.
            if (!outputFile.exists() || outputFile.length() == 0L) {
                outputFile.delete()
                error("Root screenshot failed to create output file")
            }
            // The bytes are read before export, because a successful export deletes the cache
            // file.
            val bytes = outputFile.readBytes()
            tryExportToExternal(outputFile)?.let { outputFile = it }
            lastCapturePath = outputFile.absolutePath
            ScreenCapturePayload(bytes = bytes, savedPath = outputFile.absolutePath)
        }.onFailure { throwable ->
            logger.error(this@MinixDeviceUseCase, "Root screenshot failed", throwable)
        }
    }

    /**
     * A missing AudioManager returns a failure without running the adjustment. Passing flags 0
     * sets no flags, so no volume UI is shown.
     */
    override suspend fun setMuted(muted: Boolean): Result<Unit> = withContext(ioDispatcher) {
        val manager = audioManager ?: return@withContext Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        runCatching {
            if (muted) {
                manager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_MUTE,
                    0
                )
            } else {
                manager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_UNMUTE,
                    0
                )
            }
        }.recoverCatching { throwable ->
            if (throwable is SecurityException) throw throwable
            throw IllegalStateException("Mute operation failed", throwable)
        }.map { }
    }

    /**
     * Unlike the other actions, this runs on the caller's context and not on the IO dispatcher.
     */
    override suspend fun getVolumeLevel(): Result<Int> {
        val manager = audioManager ?: return Result.failure(
            UnsupportedOperationException("Audio manager unavailable")
        )
        return runCatching {
            manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    /**
     * This is a plain function called from within withContext blocks. A blank root response is
     * left out of the log line, and a failure is both logged and returned.
     */
    private fun attemptRootReboot(): Result<Unit> = runCatching {
        val response = rootCommandRunner.run("reboot")
        logger.info(this@MinixDeviceUseCase, "Root reboot issued" + if (response.isBlank()) "" else ": $response")
    }.onFailure { throwable ->
        logger.error(this@MinixDeviceUseCase, "Root reboot failed", throwable)
    }

    /**
     * Maps NotSupported to UnsupportedOperationException and PermissionDenied to
     * SecurityException, and System passes on its own throwable.
     */
    private fun DeviceActionError.toThrowable(): Throwable = when (this) {
        DeviceActionError.NotSupported -> UnsupportedOperationException("Operation not supported")
        DeviceActionError.PermissionDenied -> SecurityException("Permission denied")
        is DeviceActionError.System -> throwable
    }

    private fun prepareInternalOutputFile(): File {
        val dir = File(context.cacheDir, OUTPUT_DIR_NAME)
        // This fails only if the directory is still missing after mkdirs.
        if (!dir.exists() && !dir.mkdirs()) {
            error("Unable to prepare screenshot directory in cache: ${dir.absolutePath}")
        }
        // Names look like capture_<epoch millis>.png. A leftover file with the same name is
        // deleted, so stale content cannot pass the non-empty check.
        val fileName = "capture_${System.currentTimeMillis()}.png"
        return File(dir, fileName).apply {
            if (exists()) {
                delete()
            }
        }
    }

    /**
     * Returns null when storage is unmounted or a root command throws, and the caller then keeps
     * the cache file.
     */
    private fun tryExportToExternal(source: File): File? {
        val state = Environment.getExternalStorageState()
        if (state != Environment.MEDIA_MOUNTED) {
            logger.warn(this@MinixDeviceUseCase, "External storage not mounted; keeping screenshot in cache")
            return null
        }
        val packageFolder = context.getString(R.string.app_name)
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        val targetDir = File(Environment.getExternalStorageDirectory(), "$packageFolder/Screenshots")
        val targetFile = File(targetDir, source.name)
        return runCatching {
            rootCommandRunner.run("mkdir -p \"${targetDir.absolutePath}\"")
            rootCommandRunner.run("cp \"${source.absolutePath}\" \"${targetFile.absolutePath}\"")
            rootCommandRunner.run("chmod 664 \"${targetFile.absolutePath}\"")
            // The source is deleted only after all three commands return without throwing, so a
            // failure leaves the cache copy in place.
            source.delete()
            targetFile
        }.onFailure { throwable ->
            logger.warn(this@MinixDeviceUseCase, "Failed to export screenshot to ${targetFile.absolutePath}", throwable)
        }.getOrNull()
    }

    companion object {
        /**
         * Used only for the cache subdirectory; the external path spells out "Screenshots" itself.
         */
        private const val OUTPUT_DIR_NAME = "Screenshots"
    }
}
