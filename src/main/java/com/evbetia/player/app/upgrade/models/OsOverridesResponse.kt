/*
 * Gson wrapper for the override list, which picks an update version by comparing each entry's
 * Android bound with the SDK level.
 */
package com.evbetia.player.app.upgrade.models

import com.google.gson.annotations.SerializedName

data class OsOverridesResponse(
    @SerializedName("osOverrides") var osOverrides: ArrayList<OsOverrides> = arrayListOf()
) {
    /**
     * Picks the Android entry with the smallest bound above sdkInt: with bounds 26 and 30 and
     * sdkInt 28, the entry at 30 wins, while sdkInt 30 gives null.
     */
    fun tryGetOsOverridesVersion(sdkInt: Int): String? {
        return osOverrides
            .filter { osOverrides -> osOverrides.os?.let { it == "Android" } ?: false }
            .sortedWith { osOverrides1, osOverrides2 ->
                osOverrides1.convertVersionToInt() - osOverrides2.convertVersionToInt()
            }
            .firstOrNull { it.convertVersionToInt() > sdkInt }
            ?.version
    }
}
