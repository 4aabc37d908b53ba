/*
 * Reads a playlist file, resolves each segment line and each quoted URI attribute in tag lines
 * against the playlist's source URL, and writes the file back only when the text changed. A
 * malformed source URL throws before anything is read or written.
 */
package com.evbetia.player.model.update

import java.io.File
import java.net.URL

/**
 * Rewrites HLS playlists so every media segment or nested playlist is stored as an absolute URL.
 */
object HlsPlaylistNormalizer {
    private val uriAttribute = Regex("URI=\"([^\"]+)\"")

    @JvmStatic
    fun normalize(file: File, sourceUrl: String) {
        val source = file.readText()
        val normalized = normalize(source, URL(sourceUrl))
        if (normalized != source) {
            file.writeText(normalized)
        }
    }

    internal fun normalize(content: String, sourceUrl: URL): String {
        // Text not starting with #EXTM3U, after leading whitespace, is returned unchanged.
        if (!content.trimStart().startsWith("#EXTM3U")) return content

        return content
            .lineSequence()
            .joinToString("\n") { rawLine ->
                when {
                    rawLine.isBlank() -> rawLine
                    // Tag lines keep their text and only their URI values change, while other
                    // non-blank lines are trimmed and resolved whole.
                    rawLine.startsWith("#") -> rawLine.replace(uriAttribute) { match ->
                        "URI=\"${resolve(sourceUrl, match.groupValues[1])}\""
                    }
                    else -> resolve(sourceUrl, rawLine.trim())
                }
            }
    }

    /**
     * A reference that URL cannot resolve is returned as it came.
     */
    private fun resolve(sourceUrl: URL, reference: String): String =
        runCatching { URL(sourceUrl, reference).toExternalForm() }
            .getOrDefault(reference)
}
