/*
 * Runs device operations through the TCL extension manager singletons and reports each outcome as
 * a Result. Each device operation first calls verifyAuthority, which looks up this package's key
 * in the injected map and checks it with AuthorityManager; a failure there stops the call before
 * any manager is touched. Failures pass through mapMissingExtensionManager, so a missing manager
 * library surfaces as UnsupportedOperationException. Screen capture builds a temporary file path,
 * lets the manager write the image there, reads the bytes and then deletes the file.
 */
package com.evbetia.player.app.devicemanagement.domain

import android.content.Context
import android.os.Environment
import com.tclsy.extmanager.authority.AuthorityManager
import com.tclsy.extmanager.device.TDeviceManager
import com.tclsy.extmanager.power.TPowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * Only the entry in authorityKeysByPackage whose key equals packageName is ever read.
 */
internal class ExtManagerTclDsDeviceController @Inject constructor(
    private val context: Context,
    private val packageName: String,
    private val authorityKeysByPackage: Map<String, String>,
) : TclDsDeviceController {
    override fun reboot(): Result<Unit> = runCatching {
        verifyAuthority().getOrThrow()
        TPowerManager.getInstance().reboot()
    }.recoverCatching { throw mapMissingExtensionManager(it) }

    override fun setVolume(volume: Int): Result<Unit> = runCatching {
        verifyAuthority().getOrThrow()
        // Negative volumes are raised to 0, but no upper bound is applied, so values above the
        // device maximum pass through unchanged.
        TDeviceManager.getInstance().setVolume(volume.coerceAtLeast(0))
    }.recoverCatching { throw mapMissingExtensionManager(it) }

    override fun setADBEnable(enable: Boolean): Result<Unit> = runCatching {
        verifyAuthority().getOrThrow()
        TDeviceManager.getInstance().setADBEnable(enable)
    }.recoverCatching { throw mapMissingExtensionManager(it) }

    override fun setBootApp(): Result<Unit> = runCatching {
        verifyAuthority().getOrThrow()
        // Always registers this app's own package; no other package can be chosen.
        TDeviceManager.getInstance().setBootApp(packageName)
    }.recoverCatching { throw mapMissingExtensionManager(it) }

    override fun getBootApp(): Result<String?> = runCatching {
        verifyAuthority().getOrThrow()
        TDeviceManager.getInstance().getBootApp()
    }.recoverCatching { throw mapMissingExtensionManager(it) }

    override fun captureScreen(): Result<ScreenCapturePayload> {
        // Fails without calling the device when the capture directory cannot be created.
        val outputFile = createTemporaryScreenCaptureFile()
            ?: return Result.failure(IllegalStateException("Could not create TCL DS temporary screen capture directory"))
        return try {
            captureToFile(outputFile).map { bytes -> ScreenCapturePayload(bytes = bytes) }
        } finally {
            // Runs after the bytes have been read, so the temporary file is removed on success and
            // failure alike; a failed delete is ignored.
            outputFile.delete()
        }
    }

    override fun verifyAuthority(): Result<Unit> = runCatching {
        val key = authorityKeysByPackage[packageName]
        // A missing entry and a blank key fail with different messages, and runCatching turns both
        // into a failed Result.
        if (key == null) throw SecurityException("TCL DS authority key missing for package: $packageName")
        if (key.isBlank()) throw SecurityException("TCL DS authority key blank for package: $packageName")
        if (!AuthorityManager.getInstance().verify(key)) throw SecurityException("TCL DS authority verification failed")
    }

    /**
     * Converts a missing extension manager class ([NoClassDefFoundError], directly or as the cause)
     * into an [UnsupportedOperationException]; any other failure is returned unchanged.
     */
    private fun mapMissingExtensionManager(throwable: Throwable): Throwable {
        // Looks only one level deep, so a NoClassDefFoundError wrapped twice is not detected; a
        // throwable with no cause is checked itself.
        val cause = if (throwable is NoClassDefFoundError) throwable else throwable.cause ?: throwable
        return if (cause is NoClassDefFoundError) {
            UnsupportedOperationException("TCL DS extension manager unavailable", cause)
        } else {
            throwable
        }
    }

    private fun captureToFile(outputFile: File): Result<ByteArray> = runCatching {
        verifyAuthority().getOrThrow()
        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val captured = TDeviceManager.getInstance().screenShot(
            outputFile.absolutePath,
            0,
            0,
            width,
            height,
            width,
            height,
        )
        // check throws IllegalStateException, which runCatching turns into the failed Result.
        check(captured && outputFile.isFile) { "TCL DS screen capture failed" }
        outputFile.readBytes()
    }.recoverCatching { throw mapMissingExtensionManager(it) }

    private fun createTemporaryScreenCaptureFile(): File? =
        createScreenCaptureFile(TEMPORARY_SCREEN_CAPTURE_DIRECTORY)

    private fun createScreenCaptureFile(directoryName: String): File? {
        // getExternalFilesDir can return null when external storage is unavailable, so
        // app-internal storage is used instead.
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        val screenCaptureDir = File(baseDir, directoryName)
        if (!screenCaptureDir.exists() && !screenCaptureDir.mkdirs()) return null
        // Millisecond timestamps give distinct names to captures made in different milliseconds;
        // only screenShot actually creates the file.
        val timestamp = SimpleDateFormat(FILENAME_DATE_FORMAT, Locale.US).format(Date())
        return File(screenCaptureDir, "screenshot$timestamp.png")
    }

    private companion object {
        const val TEMPORARY_SCREEN_CAPTURE_DIRECTORY = "screenshots/.temporary"
        const val FILENAME_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss_SSS"
    }
}
