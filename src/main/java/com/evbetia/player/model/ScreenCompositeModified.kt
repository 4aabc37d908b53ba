/*
 * Indexes a screen's composite items by creative key, keeping the newest modifiedDate found across
 * all of its playlists. The map is built once in the constructor and is read-only afterwards.
 */
package com.evbetia.player.model

import com.evbetia.player.model.item.CompositeItem

class ScreenCompositeModified(screen: ScreenModel) {

    private val compositeToModified: Map<String, Long> = collectCompositeModifiedTs(screen)

    companion object {
        // Keeps the latest modified date per composite creative key
        private fun collectCompositeModifiedTs(screen: ScreenModel): Map<String, Long> {
            val compositeToModified = mutableMapOf<String, Long>()
            for (playlist in screen.playlists) {
                for (item in playlist.playlistItems) {
                    if (item is CompositeItem) {
                        // A repeated key keeps the larger date: 5 then 3 leaves 5, and 3 then 5
                        // also leaves 5.
                        compositeToModified.compute(item.creativeKey) { _, value ->
                            if (value == null || value < item.modifiedDate) {
                                item.modifiedDate
                            } else value
                        }
                    }
                }
            }
            return compositeToModified.toMap()
        }
    }

    fun getCompositeModifiedTs(creativeKey: String): Long {
        // -1 means the key is absent; hasCompositeKey tells absence apart from a stored value.
        return compositeToModified[creativeKey] ?: -1
    }

    fun hasCompositeKey(creativeKey: String): Boolean {
        return compositeToModified.containsKey(creativeKey)
    }
}
