package com.evbetia.player.util

import com.evbetia.player.util.time.TimeProvider

/**
 * Keep track of the number of times an item was hit and when it was last hit
 */
class StringLruHit
/**
 * Create hit tracker with LRU cache of [maxEntries] entries
 * Least recently used entries will be evicted.
 */
    (
    /**
     * Maximum number of entries allowed in this hit tracker.
     */
    val maxEntries: Int,
    val timeProvider: TimeProvider = TimeProvider.getProvider()
) {


    // Maps each key to a pair of hit count and the active time of its last hit.
    val lru: LruCache<String, Pair<Long, Long>>

    init {
        lru = LruCache(maxEntries)
    }

    /**
     * Indicate that the item was used (hit) and record the hit time
     * @param key - key to look for
     * @return - the number of times this item was hit
     */
    fun put(key: String): Long {
        val counter = lru.get(key)
        val curCount = (counter?.first ?: 0L)
        // Count and time are replaced together. A key evicted from the cache starts again at 1 on
        // its next put.
        lru.put(key, Pair.create<Long, Long>(curCount + 1, timeProvider.activeTime))
        return curCount + 1
    }

    /**
     * Get number of times the target was hit so far
     * @param key - key to look for
     * @return number of times this item was hit, 0 if it is not tracked
     */
    fun getCount(key: String): Long {
        val counter = lru.get(key)
        return counter?.first ?: 0L
    }

    fun getAge(key: String): Long {
        // An untracked key has a last time of 0, so its age equals the current active time.
        return timeProvider.activeTime - getLastTime(key)
    }

    fun getLastTime(key: String): Long {
        val counter = lru.get(key)
        return counter?.second ?: 0L
    }

    /**
     * Remove the item from the cache.
     * @param key - key to look for
     */
    fun remove(key: String) {
        lru.remove(key)
    }

    companion object {

        @JvmStatic
        fun create(maxEntries: Int): StringLruHit {
            return StringLruHit(maxEntries)
        }
    }
}
