/*
 * Gson model for one override entry; the OS version bound is read as an integer for comparisons.
 */
package com.evbetia.player.app.upgrade.models

import com.google.gson.annotations.SerializedName

data class OsOverrides(
    @SerializedName("os") var os: String? = null,
    @SerializedName("osVersionBelow") var osVersionBelow: String? = null,
    @SerializedName("version") var version: String? = null
) {
    /**
     * Gives -1 when unset; a non-numeric value makes toInt throw.
     */
    fun convertVersionToInt() = osVersionBelow?.toInt() ?: -1
}
