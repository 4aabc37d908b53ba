/*
 * Decides whether a playlist item may play now, from either its legacy start/expire dates and
 * recurrence times or the schedules in its scheduling config. Each candidate becomes one combined
 * check of date range, daytime range and day mask through StringDateUtil. isAllowedToPlay picks
 * the path by whether schedulingConfig is set. The same check also picks a forced duration from
 * the first matching forced schedule. Two helpers format seconds and convert seconds to
 * milliseconds.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.util.StringDateUtil
import java.util.concurrent.TimeUnit

internal object PlaylistItemScheduleUtils {
    @JvmStatic
    fun isAllowedToPlayLegacy(item: PlaylistItem<*>) = item.run {
        isAllowedToPlay(
            startDate,
            expireDate,
            startReccurenceTime,
            expireReccurenceTime,
            selectedReccurenceDays
        )
    }

    private fun isAllowedToPlay(
        startDate: String?,
        expireDate: String?,
        startTime: Int?,
        expireTime: Int?,
        daysOfWeek: Int?
    ): Boolean {
        // All three checks are computed before combining so the trace line can log each one; the
        // result is true only when the date range, the time window and the day mask all pass.
        val isInRange = StringDateUtil.isCurrentDateBeetwen(startDate, expireDate)
        val isInRecurrence =
            StringDateUtil.isCurrentTimeWithinRecurrenceTime(startTime, expireTime)
        val isInDays =
            StringDateUtil.isCurrentDayWithinSelectedDays(daysOfWeek)
        AppContext.logger().apply {
            val cName = this@PlaylistItemScheduleUtils.javaClass.simpleName
            if (isTrace(cName)) {
                trace(
                    cName, "isAllowedToPlay: dates: " +
                            "$startDate - $expireDate " +
                            "time: ${convertToStringDuration(startTime)} - ${convertToStringDuration(expireTime)} " +
                            "selectedDays: ${daysOfWeek?.toString(2)} " +
                            "isInRange: $isInRange " +
                            "isInDays: $isInDays " +
                            "isInRecurrence: $isInRecurrence"
                )
            }
        }

        return isInRange && isInRecurrence && isInDays
    }

    @JvmStatic
    fun isAllowedToPlay(item: PlaylistItem<*>):
            Boolean = if (item.schedulingConfig != null) {
        isAllowedToPlayNew(item)
    } else {
        isAllowedToPlayLegacy(item)
    }

    fun isAllowedToPlayNew(item: PlaylistItem<*>): Boolean {
        val schedules: List<Schedule>? =
            item.schedulingConfig?.schedules
        // A missing or empty schedule list never blocks playback.
        return if (schedules.isNullOrEmpty()) {
            true
        } else
            schedules.any {
                // An empty date or hour list becomes a single null entry, so the schedule is still
                // checked with null bounds instead of yielding no pairs and being rejected; the
                // item may play if any schedule has any passing date/hour pair.
                val dates: List<DateRange?> = it.dates.ifEmpty { listOf(null) }
                val hours: List<DaytimeRange?> = it.hoursOfDay.ifEmpty { listOf(null) }
                dates.any { d ->
                    hours.any { t -> isAllowedToPlay(d?.from, d?.to, t?.from, t?.to, it.daysOfWeek) }
                }
            }
    }

    fun isAllowedToPlay(
        dateRange: DateRange,
        timeRange: DaytimeRange,
        daysOfWeek: Int?
    ) = isAllowedToPlay(
        dateRange.from,
        dateRange.to,
        timeRange.from,
        timeRange.to,
        daysOfWeek
    )

    @JvmStatic
    fun calculateScheduledDurationMillis(item: PlaylistItem<*>): Long {
        val schedules: List<Schedule>? =
            item.schedulingConfig?.schedules

        // Only schedules with forceDuration count, and here, unlike isAllowedToPlayNew, empty date
        // or hour lists give no candidates; the first allowed pair returns its end time (missing
        // end treated as 0), and 0 means no forced duration.
        schedules?.forEach { s ->
            if (s.timingOptions?.forceDuration == true) {
                s.dates.forEach { d ->
                    s.hoursOfDay.forEach { t ->
                        if (isAllowedToPlay(d, t, s.daysOfWeek)) {
                            return StringDateUtil.getDurationToSecondsOfDayInMillis(t.to ?: 0)
                        }
                    }
                }
            }
        }
        return 0L
    }

    @JvmStatic
    fun convertToStringDuration(totalSeconds: Int?): String {
        // Null gives "0"; otherwise whole hours are taken out of the minutes and whole minutes out
        // of the seconds, so 3725 becomes 01:02:05.
        return if (totalSeconds == null) "0" else {
            val seconds = totalSeconds.toLong()
            String.format(
                "%02d:%02d:%02d", TimeUnit.SECONDS.toHours(seconds),
                TimeUnit.SECONDS.toMinutes(seconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
                TimeUnit.SECONDS.toSeconds(seconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds))
            )
        }
    }

    @JvmStatic
    fun secToMillis(sec: Long) = sec * 1000
}
