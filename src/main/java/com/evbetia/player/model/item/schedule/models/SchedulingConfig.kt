/*
 * Gson model wrapping an ordered, nullable list of Schedule rules, with equality and hashing based
 * on that list.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evbetia.player.util.Objects

data class SchedulingConfig(
    @Expose
    @SerializedName("schedules")
    var schedules: List<Schedule>? = null
){
    companion object {
        /**
         * One shared instance with null schedules, returned by the legacy converter whenever no
         * legacy field restricts anything.
         */
        @JvmStatic
        val EMPTY_CONFIG = SchedulingConfig()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val config = other as SchedulingConfig
        // List equality is order-sensitive and relies on Schedule.equals.
        return schedules == config.schedules
    }

    override fun hashCode(): Int {
        return Objects.hashCode(schedules)
    }
}
