package com.evbetia.player.util.time

import java.util.Calendar
import java.util.Date

/**
 * Local date and time of day, in the device's time zone.
 */
interface LocalTimeProvider {
    val calendar: Calendar
    val currentDate: Date
    val currentDayTimeInSeconds: Long
}
