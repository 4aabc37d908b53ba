/*
 * Adds lifecycle to RemoteConfig: start init, query readiness, bounded wait.
 */
package com.evbetia.player.app.conf.remote

interface RemoteConfigStore : RemoteConfig {
    fun init(onComplete: Runnable)
    fun isReady(): Boolean
    fun isInitialized(): Boolean
    suspend fun waitReady(timeoutMillis: Long): Boolean
}
