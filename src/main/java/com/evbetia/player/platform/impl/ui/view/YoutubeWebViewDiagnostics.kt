/*
 * Logs the codec mode together with a one-line summary of the WebView provider package, the device
 * identity and the available video decoders. The summary is computed on the first logStart and
 * then reused for the life of the process. Each probe turns its failure into an "unavailable"
 * marker instead of throwing, so logging never fails because of diagnostics.
 */
package com.evbetia.player.platform.impl.ui.view

import android.media.MediaCodecList
import android.os.Build
import android.webkit.WebView
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger
import java.util.TreeSet
import kotlin.jvm.JvmStatic

object YoutubeWebViewDiagnostics {
    private val logger: ObjectLogger by lazy { Log.logger(this) }

    /**
     * Built once lazily, since querying the codec list can be costly and the result does not
     * change while the process runs.
     */
    private val playbackDiagnostics: String by lazy {
        buildString {
            append("webViewPackage=").append(getWebViewPackageInfo())
            append(" device=").append(getDeviceInfo())
            append(" videoDecoders=").append(getVideoDecoderSummary())
        }
    }

    @JvmStatic
    fun logStart(codecMode: YoutubeWebViewCodecMode) {
        logger.info("YouTube WebView starting codecMode=$codecMode $playbackDiagnostics")
    }

    private fun getWebViewPackageInfo(): String {
        // getCurrentWebViewPackage exists only from API 26, so older devices report their API
        // level instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "unavailable:api-${Build.VERSION.SDK_INT}"
        }
        return try {
            WebView.getCurrentWebViewPackage()?.let { packageInfo ->
                "${packageInfo.packageName}/${packageInfo.versionName}"
            } ?: "unknown"
        } catch (error: Exception) {
            "unavailable:${error.javaClass.simpleName}"
        }
    }

    private fun getDeviceInfo(): String = buildString {
        append(Build.MANUFACTURER)
        append('/').append(Build.BRAND)
        append('/').append(Build.MODEL)
        append(" fingerprint=").append(Build.FINGERPRINT)
    }

    private fun getVideoDecoderSummary(): String {
        return try {
            val mediaCodecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            // Keeps decoders only. Each decoder adds one "name:type" entry per video MIME type it
            // supports, and the TreeSet sorts and de-duplicates these so the output order is
            // stable across runs.
            mediaCodecList.codecInfos
                .asSequence()
                .filterNot { it.isEncoder }
                .flatMap { codecInfo ->
                    codecInfo.supportedTypes.asSequence()
                        .filter { type -> type != null && type.startsWith("video/") }
                        .map { type -> "${codecInfo.name}:$type" }
                }
                .toCollection(TreeSet())
                .joinToString(",")
        } catch (error: Exception) {
            "unavailable:${error.javaClass.simpleName}"
        }
    }
}
