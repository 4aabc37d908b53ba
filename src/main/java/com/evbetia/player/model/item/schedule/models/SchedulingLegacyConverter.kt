/*
 * Converts the flat legacy scheduling fields into a SchedulingConfig holding at most one Schedule.
 * createConfig delegates to createSchedule, then wraps any resulting rule in a single-element list
 * or falls back to the shared empty config.
 */
package com.evbetia.player.model.item.schedule.models

class SchedulingLegacyConverter {

    companion object {
        @JvmStatic
        fun createConfig(
            startDate: String?,
            expireDate: String?,
            startReccurenceTime: Int?,
            expireReccurenceTime: Int?,
            selectedReccurenceDays: Int?
        ): SchedulingConfig {
            val schedule = createSchedule(
                startDate,
                expireDate,
                startReccurenceTime,
                expireReccurenceTime,
                selectedReccurenceDays
            )
            if (schedule != null) {
                return SchedulingConfig(listOf(schedule))
            }
            return SchedulingConfig.EMPTY_CONFIG
        }

        // Legacy fields holding their "unbounded" sentinel values produce no restriction
        private fun createSchedule(
            startDate: String?,
            expireDate: String?,
            startReccurenceTime: Int?,
            expireReccurenceTime: Int?,
            selectedReccurenceDays: Int?
        ): Schedule? {
            val isStartUnbounded = "0000-00-00 00:00:00" == startDate
            // && binds tighter than ||: true if the start is set, non-blank and not its sentinel,
            // or the expire is. For example, the start sentinel with a null expire gives false.
            val hasDates =
                !isStartUnbounded && startDate != null && !startDate.isBlank() || "9999-12-30 00:00:00" != expireDate && expireDate != null && !expireDate.isBlank()
            // Null or the all-days mask means every day.
            val hasDaysOfWeek =
                selectedReccurenceDays != null && selectedReccurenceDays != Schedule.DAYS_OF_WEEK_ALL_MASK
            // 0 and 86400 are the open start and end; for example, start 0 and expire 3600 gives
            // true.
            val hasHoursOfDay =
                (startReccurenceTime != null && startReccurenceTime != 0 || expireReccurenceTime != null && expireReccurenceTime != 86400)
            if (!hasDates && !hasDaysOfWeek && !hasHoursOfDay) {
                return null
            }
            val schedule = Schedule()
            if (hasDates) {
                // Copies both raw strings, even if one side holds its sentinel; isYearlyRecurring
                // stays null.
                schedule.dates = listOf(DateRange(startDate, expireDate))
            }
            if (hasHoursOfDay) {
                schedule.hoursOfDay = listOf(DaytimeRange(startReccurenceTime, expireReccurenceTime))
            }
            if (hasDaysOfWeek) {
                schedule.daysOfWeek = selectedReccurenceDays
            }
            return schedule
        }
    }
}
