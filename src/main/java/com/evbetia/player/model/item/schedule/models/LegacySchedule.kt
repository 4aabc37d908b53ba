/*
 * Read-only Gson model of the older flat scheduling fields, which it converts into a
 * SchedulingConfig on request.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose

data class LegacySchedule(
        @Expose
        val expireDate: String? = null,
        @Expose
        val startDate: String? = null,
        @Expose
        val startReccurenceTime: Int? = null,
        @Expose
        val expireReccurenceTime: Int? = null,
        @Expose
        val selectedReccurenceDays: Int? = null
) {

    /**
     * Passes startDate before expireDate, the reverse of the declaration order; all-unbounded
     * fields yield the shared empty config.
     */
    fun asSchedulingConfig(): SchedulingConfig {
        return SchedulingLegacyConverter.createConfig(
                startDate,
                expireDate,
                startReccurenceTime,
                expireReccurenceTime,
                selectedReccurenceDays
        )
    }
}
