/*
 * Turns each playlist item's schedules into java.util.Timer tasks that ask a callback to start or
 * stop that item at schedule boundaries. register cancels the current timer and builds a fresh
 * one, so each call replaces all earlier tasks, while unregister only cancels. Only schedules with
 * forceStartTime get tasks: one-shot tasks at date-range bounds, daily repeating tasks at
 * time-of-day bounds, and weekly repeating tasks for partial day masks. Every task rechecks
 * permission when it fires, so a start happens only while playing is allowed and a stop only once
 * it no longer is.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.model.PlaylistModel
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.schedule.models.Schedule
import com.evbetia.player.ui.IStartStopSchedule
import com.evbetia.player.util.StringDateUtil
import com.evbetia.player.util.time.LocalTimeProvider

import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import org.koin.java.KoinJavaComponent.inject

class PlaylistItemsTimerScheduler(private val startStopScheduleCallback: IStartStopSchedule) : Loggable(), IPlaylistItemScheduler {

    private val timerProvider: ITimerProvider by inject(ITimerProvider::class.java)

    private var timer: Timer = timerProvider.createTimer()
    private val scheduleValidator: PlayScheduleValidator by inject(PlayScheduleValidator::class.java)
    private val scheduleConverter: PlayScheduleDaysConverter by inject(PlayScheduleDaysConverter::class.java)
    private val stringDateUtil: StringDateUtil by inject(StringDateUtil::class.java)
    private val dateProvider: LocalTimeProvider by inject(LocalTimeProvider::class.java)

    override fun register(playlists: List<PlaylistModel>) {
        logDebug("register")
        // A cancelled Timer rejects new tasks, so a replacement must be created before anything is
        // scheduled again.
        timer.cancel()
        timer = timerProvider.createTimer()
        for (playlist in playlists) {
            for (item in playlist.playlistItems) {
                // Items with no scheduling or no schedule list get no timers.
                val schedules = item.scheduling?.schedules ?: continue
                for (schedule in schedules) {
                    if (true == schedule.timingOptions?.forceStartTime) {
                        scheduleDateRange(schedule, item)
                        scheduleDaytimeRange(schedule, item)
                        scheduleDaysOfWeek(schedule, item)
                        if (true == schedule.timingOptions?.forceDuration) {
                            // With forceDuration the item may also start right away during
                            // registration, not only when a later boundary fires.
                            startScheduleIfAllowed(schedule, item)
                        }
                    }
                }
            }
        }
    }

    private fun scheduleDateRange(schedule: Schedule, item: PlaylistItem<*>) {
        val currentDate = Calendar.getInstance().time
        schedule.dates?.forEach { dateRange ->
            val isYearlyRecurring = dateRange.isYearlyRecurring ?: false
            dateRange.from?.let {
                val date = stringDateUtil.stringToDate(it, currentDate, isYearlyRecurring)
                logDebug("setting timer for dateRange.from: "+date)
                // Date bounds fire once: the from bound tries to start the item and the to bound
                // tries to stop it.
                registerTimer({
                    startScheduleIfAllowed(schedule, item)
                }, date!!)
            }
            dateRange.to?.let {
                val date = stringDateUtil.stringToDate(it, currentDate, isYearlyRecurring)
                logDebug("setting timer for dateRange.to: "+date)
                registerTimer({
                    stopScheduleIfNotAllowed(schedule, item)
                }, date!!)
            }
        }
    }

    private fun scheduleDaytimeRange(schedule: Schedule, item: PlaylistItem<*>) {
        schedule.hoursOfDay?.forEach { daytimeRange ->
            daytimeRange.from?.let {
                // The first delay is the number of seconds until the next occurrence of this time
                // of day, in milliseconds, and the task then repeats every 24 hours. Example: a
                // bound of 08:00 (28800 s) at 10:00 (36000 s) gives -7200, which becomes 79200 s,
                // or 22 hours.
                val startTime = secToMillis(calculateStartTime(it))
                val interval = TimeUnit.DAYS.toMillis(1)
                logDebug("setting timer for daytimeRange.from: "+startTime+" with interval: "+interval)
                registerTimer({
                    startScheduleIfAllowed(schedule, item)
                }, startTime, interval)
            }
            daytimeRange.to?.let {
                val startTime = secToMillis(calculateStartTime(it))
                val interval = TimeUnit.DAYS.toMillis(1)
                logDebug("setting timer for daytimeRange.to: "+startTime+" with interval: "+interval)
                registerTimer({
                    stopScheduleIfNotAllowed(schedule, item)
                }, startTime, interval)
            }
        }
    }

    private fun scheduleDaysOfWeek(schedule: Schedule, item: PlaylistItem<*>) {
        // 255 means every day and 0 means no day, neither needs weekly timers
        if (null == schedule.daysOfWeek || Schedule.DAYS_OF_WEEK_ALL_MASK == schedule.daysOfWeek || 0 == schedule.daysOfWeek) {
            return
        }
        val currentDayOfWeek = dateProvider.currentDate.day

        // The converter receives today's index and the day mask, and returns pairs whose left and
        // right values serve as first delays in milliseconds for the start and stop tasks, each
        // repeating every 7 days.
        val intervals = scheduleConverter.convertToStartStopIntervals(currentDayOfWeek, schedule.daysOfWeek!!)
        intervals.forEach {
            val interval = TimeUnit.DAYS.toMillis(7)
            logDebug("setting timer for daysOfWeek.from: "+it.left+" with interval: "+interval)
            registerTimer({
                startScheduleIfAllowed(schedule, item)
            }, it.left, interval)
            logDebug("setting timer for daysOfWeek.to: "+it.right+" with interval: "+interval)
            registerTimer({
                stopScheduleIfNotAllowed(schedule, item)
            }, it.right, interval)
        }
    }

    private fun registerTimer(callback: () -> Unit, date: Date) {
        // Each task simply runs the callback on the timer's own background thread, and tasks on
        // one Timer run one after another.
        timer.schedule(object: TimerTask() {
            override fun run() {
                callback.invoke()
            }
        }, date)
    }

    /**
     * Timer.schedule with a period uses fixed-delay repetition, so a late run pushes every later
     * run back as well.
     */
    private fun registerTimer(callback: () -> Unit, startTimeInMilis: Long, intervalInMilis: Long) {
        timer.schedule(object: TimerTask() {
            override fun run() {
                callback.invoke()
            }
        }, startTimeInMilis, intervalInMilis)
    }

    /**
     * A stop boundary is ignored while another rule still allows play, so the item keeps playing.
     */
    private fun stopScheduleIfNotAllowed(schedule: Schedule, item: PlaylistItem<*>) {
        if (!isAllowedToPlay(schedule, item)) {
            logDebug("onStopSchedule")
            startStopScheduleCallback.onStopSchedule(item, schedule)
        } else {
            logDebug("onStopSchedule not allowed")
        }
    }

    private fun startScheduleIfAllowed(schedule: Schedule, item: PlaylistItem<*>) {
        if (isAllowedToPlay(schedule, item)) {
            logDebug("onStartSchedule")
            // Every start is reported with the trigger name "schedule" and a value of 0.
            startStopScheduleCallback.onStartSchedule(PlaylistItemTrigger(item, "schedule", 0L), schedule)
        } else {
            logDebug("onStartSchedule not allowed")
        }
    }

    /**
     * Playing is allowed only when the schedule validator and the item's own playlist check both
     * agree.
     */
    fun isAllowedToPlay(schedule: Schedule, item: PlaylistItem<*>): Boolean {
        return scheduleValidator.isAllowedToPlaySchedule(schedule) && item.isPlaylistAllowedToPlay()
    }

    /**
     * The result is positive while the boundary is still ahead today, and zero or negative once it
     * has passed.
     */
    private fun calculateDelay(startRecurrenceTimeSeconds: Long) = startRecurrenceTimeSeconds - dateProvider.currentDayTimeInSeconds

    private fun calculateStartTime(startRecurrenceTimeSeconds: Int) = calculateStartTime(startRecurrenceTimeSeconds.toLong())

    /**
     * A delay of exactly zero counts as passed, so a boundary equal to the current second is moved
     * to the same time tomorrow.
     */
    fun calculateStartTime(startRecurrenceTimeSeconds: Long): Long {
        val delay = calculateDelay(startRecurrenceTimeSeconds)
        if (delay > 0){
            return delay
        }
        return calculateNextDayOccurrence(delay)
    }

    /**
     * Tasks still pending are dropped, and none fire again until register builds a new timer.
     */
    override fun unregister() {
        logDebug("unregister")
        timer.cancel()
    }

    /**
     * Adds one day of seconds, turning a passed boundary into its occurrence tomorrow.
     */
    private fun calculateNextDayOccurrence(negativeDelay: Long): Long {
        val SECONDS_PER_HOUR = 3600
        val EXTRA_DAY_DURATION_SECONDS = SECONDS_PER_HOUR * 24
        return negativeDelay + EXTRA_DAY_DURATION_SECONDS
    }
}
