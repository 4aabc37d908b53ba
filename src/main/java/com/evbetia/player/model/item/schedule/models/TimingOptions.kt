/*
 * Gson model of two nullable timing flags, with hand-written equality and hashing over both.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TimingOptions(
    @Expose
    @SerializedName("forceStartTime")
    public var forceStartTime: Boolean? = null,
    @Expose
    @SerializedName("forceDuration")
    public var forceDuration: Boolean? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other yields a null class, so the comparison fails and returns false.
        if (javaClass != other?.javaClass) return false

        other as TimingOptions

        if (forceStartTime != other.forceStartTime) return false
        if (forceDuration != other.forceDuration) return false

        return true
    }

    override fun hashCode(): Int {
        // Null flags contribute 0, so two null flags hash to 0, and the result is then combined
        // with a multiplier of 31.
        var result = forceStartTime?.hashCode() ?: 0
        result = 31 * result + (forceDuration?.hashCode() ?: 0)
        return result
    }
}
