/*
 * Injects a bundled JavaScript asset at document start into YouTube-origin pages of a WebView when
 * the codec mode asks to block VP9 and AV1, using androidx.webkit. Once a handler is registered,
 * later calls to apply do nothing, even for another WebView. The failure paths only log a warning
 * and leave the handler null, so a later call tries again.
 */
package com.evbetia.player.platform.impl.ui.view

import android.content.Context
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger

class YoutubeWebViewCodecCompatibility(
    context: Context
) {
    private val logger: ObjectLogger by lazy { Log.logger(this) }
    /**
     * Assets are read through the application context rather than the context that was passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Non-null once injection has succeeded. It acts as the "already applied" flag and is never
     * removed here.
     */
    private var scriptHandler: ScriptHandler? = null

    fun apply(
        webView: WebView,
        codecMode: YoutubeWebViewCodecMode
    ) {
        if (scriptHandler != null || !codecMode.blockVp9Av1) {
            return
        }

        // addDocumentStartJavaScript may only be called when this feature is reported as
        // supported.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            logger.warn("YouTube WebView H264 compatibility unavailable: DOCUMENT_START_SCRIPT unsupported")
            return
        }

        val script = loadScriptAsset()
        if (script.isNullOrBlank()) {
            logger.warn("YouTube WebView H264 compatibility unavailable: script asset missing or empty")
            return
        }

        // The script runs before page scripts in frames whose origin matches one of the rules.
        // Pages from other origins are left unaffected.
        scriptHandler = WebViewCompat.addDocumentStartJavaScript(
            webView,
            script,
            YOUTUBE_ORIGIN_RULES
        )
        logger.info("YouTube WebView H264 compatibility enabled")
    }

    private fun loadScriptAsset(): String? {
        return try {
            // use closes the stream even on failure. Any exception, including a missing asset,
            // yields null.
            appContext.assets.open(H264_COMPATIBILITY_SCRIPT_ASSET).bufferedReader().use { it.readText() }
        } catch (error: Exception) {
            logger.warn("Failed loading YouTube WebView H264 compatibility script asset", error)
            null
        }
    }

    companion object {
        private const val H264_COMPATIBILITY_SCRIPT_ASSET = "widget/youtube/h264_compatibility.js"
        /**
         * Origin rules are given as scheme plus host, with no path.
         */
        private val YOUTUBE_ORIGIN_RULES: Set<String> = setOf(
            "https://www.youtube.com",
            "https://www.youtube-nocookie.com"
        )
    }
}
