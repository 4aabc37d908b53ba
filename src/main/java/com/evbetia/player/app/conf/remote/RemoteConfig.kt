package com.evbetia.player.app.conf.remote

/**
 * Typed remote configuration values; a key with no configured value gives the default.
 */
interface RemoteConfig {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getString(key: String, defaultValue: String): String
    fun getLong(key: String, defaultValue: Long): Long
    fun getDouble(key: String, defaultValue: Double): Double
}
