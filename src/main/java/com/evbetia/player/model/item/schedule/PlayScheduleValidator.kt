/*
 * Decides whether content may play now from an optional scheduling config. Each schedule's date
 * ranges, daytime ranges and day-of-week mask are combined, and each combination is handed to
 * StringDateUtil to test the current date, time and weekday. A schedule passes if any combination
 * passes, and the config passes if any schedule does.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.schedule.models.DateRange
import com.evbetia.player.model.item.schedule.models.DaytimeRange
import com.evbetia.player.model.item.schedule.models.Schedule
import com.evbetia.player.model.item.schedule.models.SchedulingConfig
import com.evbetia.player.util.StringDateUtil

import org.koin.java.KoinJavaComponent.inject

open class PlayScheduleValidator : Loggable() {

    val stringDateUtil: StringDateUtil by inject(StringDateUtil::class.java)


    private fun isAllowedToPlay(
        startDate: String?,
        expireDate: String?,
        startRecurrenceTime: Int?,
        expireRecurrenceTime: Int?,
        selectedRecurrenceDays: Int?,
        isYearlyRecurring: Boolean = false
    ): Boolean {
        // All three checks run before the results are combined, and play is allowed only when
        // date, time of day and weekday each pass.
        val currentDateBetween = stringDateUtil.isCurrentDateBetween(startDate, expireDate, isYearlyRecurring)
        val currentTimeWithinRecurrenceTime = stringDateUtil.isCurrentTimeWithinRecurrenceTime(
            startRecurrenceTime,
            expireRecurrenceTime
        )
        val currentDayWithinSelectedDays = stringDateUtil.isCurrentDayWithinSelectedDays(selectedRecurrenceDays)
        return currentDateBetween && currentTimeWithinRecurrenceTime && currentDayWithinSelectedDays
    }

    fun isAllowedToPlay(schedulingConfig: SchedulingConfig?): Boolean {
        // A null config, null schedules or an empty list all count as allowed; otherwise at least
        // one schedule must pass.
        return !schedulingConfig?.schedules.isNullOrEmpty() && schedulingConfig?.schedules!!.any { schedule ->
            isAllowedToPlaySchedule(schedule)
        } || schedulingConfig?.schedules.isNullOrEmpty()
    }

    fun isAllowedToPlaySchedule(schedule: Schedule?): Boolean {
        if (schedule == null) return true
        if (schedule.dates.isNullOrEmpty() && schedule.hoursOfDay.isNullOrEmpty())
            // With neither dates nor hours, only the day-of-week mask is passed on, with date and
            // time bounds left null.
            return isAllowedToPlay(null, null, schedule.daysOfWeek)
        if (!schedule.dates.isNullOrEmpty() && schedule.hoursOfDay.isNullOrEmpty())
            return schedule.dates!!.any { date ->
                isAllowedToPlay(
                    date,
                    null,
                    schedule.daysOfWeek
                )
            }


        if (schedule.dates.isNullOrEmpty() && !schedule.hoursOfDay.isNullOrEmpty())
            return schedule.hoursOfDay!!.any { hour ->
                isAllowedToPlay(
                    null,
                    hour,
                    schedule.daysOfWeek
                )
            }

        if (!schedule.dates.isNullOrEmpty() && !schedule.hoursOfDay.isNullOrEmpty())
            // Every pairing of date range and hour range is tried, so two dates and three hours
            // give six checks.
            return schedule.dates?.any { date ->
                schedule.hoursOfDay!!.any { hour ->
                    isAllowedToPlay(date, hour, schedule.daysOfWeek)
                }
            } ?: false
        return false
    }

    /**
     * Yearly recurrence defaults to false when no date range is given.
     */
    private fun isAllowedToPlay(
        dateRange: DateRange? = null, timeRange: DaytimeRange? = null,
        daysOfWeek: Int?
    ) =
        isAllowedToPlay(
            dateRange?.from,
            dateRange?.to,
            timeRange?.from,
            timeRange?.to,
            daysOfWeek,
            dateRange?.isYearlyRecurring ?: false
        )

    fun isLoopedOnSchedule(schedulingConfig: SchedulingConfig?): Boolean {
        // Unlike isAllowedToPlay, a missing config or schedule list gives false; true needs a
        // schedule with forceDuration set to true that also passes isAllowedToPlaySchedule.
        return schedulingConfig?.schedules?.any {
            it.timingOptions?.forceDuration == true && isAllowedToPlaySchedule(it)
        } ?: false
    }
}
