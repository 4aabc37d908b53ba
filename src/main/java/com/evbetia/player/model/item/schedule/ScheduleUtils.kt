/*
 * Computes how many seconds from now a given second-of-day start time next occurs, using the
 * provider's current seconds of the day.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.util.time.LocalTimeProvider

internal open class ScheduleUtils(
    private val timeProvider: LocalTimeProvider
) {
    open fun getStartRecurrenceTimeDelay(startRecurrenceTime: Long): Long =
        startRecurrenceTime - timeProvider.currentDayTimeInSeconds

    fun calculateStartTime(startRecurrenceTime: Long): Long {
        val startRecurrenceTimeDelay = getStartRecurrenceTimeDelay(startRecurrenceTime)
        // A delay of zero or less is pushed one day ahead, so a start at the current second fires
        // in 86400 seconds, not immediately.
        return (if (startRecurrenceTimeDelay > 0)
            startRecurrenceTimeDelay
        else
            calculateNextDayOccurrence(startRecurrenceTimeDelay))
    }

    private fun calculateNextDayOccurrence(startRecurrenceTimeDelay: Long): Long {
        return startRecurrenceTimeDelay + 24 * 60 * 60
    }
}
