/*
 * Parses a configuration string into a codec mode, falling back to H264_COMPATIBILITY for null,
 * blank or unknown values.
 */
package com.evbetia.player.platform.impl.ui.view

import java.util.Locale

enum class YoutubeWebViewCodecMode(val blockVp9Av1: Boolean) {
    H264_COMPATIBILITY(blockVp9Av1 = true),
    DEFAULT(blockVp9Av1 = false);

    companion object {
        const val DEFAULT_VALUE = "H264_COMPATIBILITY"

        @JvmStatic
        fun resolve(value: String?): YoutubeWebViewCodecMode {
            if (value.isNullOrBlank()) {
                return H264_COMPATIBILITY
            }
            // Matching trims and uppercases, so " default " resolves to DEFAULT.
            return entries.firstOrNull { it.name == value.trim().uppercase(Locale.US) } ?: H264_COMPATIBILITY
        }
    }
}
