/*
 * Gson model for a nullable integer from/to range; equality and hashing both depend on the two
 * bounds alone.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.evbetia.player.util.Objects

data class DaytimeRange(
    @Expose
    var from: Int? = null,
    @Expose
    var to: Int? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass instance never equals a DaytimeRange.
        if (other == null || javaClass != other.javaClass) return false
        val range = other as DaytimeRange
        return from == range.from &&
                to == range.to
    }

    override fun hashCode(): Int {
        return Objects.hashCode(from, to)
    }
}
