/*
 * Computes the wait until the next occurrence of a time of day. It reads the current hour, minute
 * and second from a default-locale Calendar, ignores milliseconds, and rolls any time already past
 * to the same time tomorrow.
 */
package com.evbetia.player.model.creativescheduler

import java.util.Calendar

class DateUtils {

    companion object {

        private val MINUTE_IN_MILLIS = 60 * 1000L
        private val HOURS_IN_MILLIS = 60 * MINUTE_IN_MILLIS
        val DAY_IN_MILLIS = 24 * HOURS_IN_MILLIS

        /**
         * The input is milliseconds after midnight. At 10:00:00 (36,000,000), an input of 11:00
         * gives 3,600,000, and an input of 09:00 gives -3,600,000, which becomes 82,800,000.
         */
        fun calculateStartTime(startScheduleTimeInMillis: Long): Long {
            val currentCalendar = Calendar.getInstance()
            val currentTimeFromBeginningOfDayInMillis = calculateCurrentTimeOfDayInMillis(currentCalendar)
            val startScheduleDelay = startScheduleTimeInMillis - currentTimeFromBeginningOfDayInMillis

            // A delay of exactly zero counts as passed, so a start time matching the current
            // second waits a full day.
            when {
                startScheduleDelay > 0    -> return startScheduleDelay
                else -> return calculateNextDayOccurrence(startScheduleDelay)
            }
        }

        private fun calculateNextDayOccurrence(startScheduleDelay: Long) = startScheduleDelay + DateUtils.DAY_IN_MILLIS


        // Returns the elapsed time of the current day in milliseconds
        private fun calculateCurrentTimeOfDayInMillis(currentCalendar: Calendar): Long =
                (currentCalendar.get(Calendar.HOUR_OF_DAY) * HOURS_IN_MILLIS)
                .plus(currentCalendar.get(Calendar.MINUTE) * MINUTE_IN_MILLIS)
                .plus(currentCalendar.get(Calendar.SECOND) * 1000L)
    }

}
