/*
 * Reads the current local time from a fresh Calendar on every property access.
 */
package com.evbetia.player.util.time

import java.util.Calendar
import java.util.Date

class CalendarLocalTimeProvider : LocalTimeProvider {
    override val calendar: Calendar
        get() = Calendar.getInstance()

    override val currentDate: Date
        get() = calendar.time

    override val currentDayTimeInSeconds: Long
        get() = calendar.let {
            // Seconds since local midnight, e.g. 13:05:07 gives 46800 + 300 + 7 = 47107.
            it.get(Calendar.HOUR_OF_DAY) * 3600L + it.get(Calendar.MINUTE) * 60L + it.get(Calendar.SECOND)
        }
}
