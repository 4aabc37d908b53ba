/*
 * Mutable Gson model of one scheduling rule: date ranges, a day-of-week mask, time-of-day ranges
 * and timing options, each possibly null. Equality and hashing cover all four fields together,
 * with the lists compared element by element.
 */
package com.evbetia.player.model.item.schedule.models

import com.google.gson.annotations.Expose
import com.evbetia.player.util.Objects

class Schedule {
    @Expose
    public var dates: List<DateRange>? = null

    @Expose
    public var daysOfWeek: Int? = null

    @Expose
    public var hoursOfDay: List<DaytimeRange>? = null

    @Expose
    public var timingOptions: TimingOptions? = null

    companion object {
        /**
         * The legacy converter treats a day mask equal to this value as no day restriction and
         * leaves daysOfWeek null.
         */
        @JvmStatic
        val DAYS_OF_WEEK_ALL_MASK = 0xFF
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val schedule = other as Schedule
        // Null fields only match null fields, so an unset list differs from an empty list.
        return dates == schedule.dates &&
                daysOfWeek == schedule.daysOfWeek &&
                hoursOfDay == schedule.hoursOfDay &&
                timingOptions == schedule.timingOptions
    }

    override fun hashCode(): Int {
        return Objects.hashCode(dates, daysOfWeek, hoursOfDay, timingOptions)
    }
}
