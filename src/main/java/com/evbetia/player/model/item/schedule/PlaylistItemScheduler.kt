/*
 * Arms a daily repeating timer for each forced-start time range of each playlist item. When a
 * timer fires and the item is still allowed to play, it sends a schedule trigger to the presenter.
 * register must get the full set of playlists, because it drops the previous timer and everything
 * scheduled on it. unregister cancels the current timer. Start delays come from ScheduleUtils in
 * seconds and are converted to milliseconds.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.model.PlaylistItemsModel
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.ui.IPlaylistPresenter
import java.util.TimerTask

internal class PlaylistItemScheduler(
    private val scheduleUtils: ScheduleUtils,
    private val playlistPresenter: IPlaylistPresenter,
    private val timerProvider: ITimerProvider
) {
    private val scheduleString = "schedule"

    private val logger = AppContext.logger()
    private var timer = timerProvider.createTimer()
    private val dayInMilliseconds = 24 * 3600 * 1000L

    fun register(playlists: List<PlaylistItemsModel>) {
        logger.trace(this, "register")
        // Cancelling and recreating the timer means re-registering never keeps tasks from an
        // earlier playlist set.
        timer.cancel()
        timer = timerProvider.createTimer()
        playlists.forEach { registerPlaylistItems(it.playlistItems) }
    }

    private fun registerPlaylistItems(list: List<PlaylistItem<*>>) =
        list.forEach { registerPlaylistItem(it) }

    private fun registerPlaylistItem(item: PlaylistItem<*>) {
        var hasForceStart = false
        item.schedulingConfig?.schedules?.forEach { s ->
            val isForced = (s?.run { s.timingOptions } != null) &&
                    s?.timingOptions?.forceStartTime == true
            if (isForced) {
                hasForceStart = true
                scheduleTimers(s, item)
            }
        }
        addLegacyTimerIfHasForceStart(hasForceStart, item)
    }

    private fun addLegacyTimerIfHasForceStart(
        hasForceStart: Boolean, item: PlaylistItem<*>
    ) {
        // The legacy recurrence times get their own timer only when some schedule forced a start
        // and both times are set.
        if (hasForceStart &&
            item.expireReccurenceTime != null &&
            item.startReccurenceTime != null
        ) {
            val range = DaytimeRange().apply {
                from = item.startReccurenceTime
                to = item.expireReccurenceTime
            }
            scheduleTimer(item, range)
        }
    }

    private fun scheduleTimers(schedule: Schedule, item: PlaylistItem<*>) {
        schedule.hoursOfDay.forEach {
            if (it.from != null && it.to != null)
                scheduleTimer(item, it)
            else logger.error(
                this,
                "Incorrect time range: startRecurrenceTime: ${it.from}, " +
                        "expireRecurrenceTime: ${it.to}"
            )
        }
    }

    private fun scheduleTimer(item: PlaylistItem<*>, range: DaytimeRange) {
        // range.from is seconds of the day, with a missing value treated as 0; e.g. from 3600 at
        // current day time 7200 gives 82800 s, so 82,800,000 ms.
        val calculatedStartDelay =
            PlaylistItemScheduleUtils.secToMillis(scheduleUtils.calculateStartTime(range.from?.toLong() ?: 0L))
        val logStartDelay =
            PlaylistItemScheduleUtils.convertToStringDuration(
                (calculatedStartDelay / 1000).toInt()
            )
        logger.trace(this, "calculatedStartDelay: $logStartDelay")
        timer.schedule(object : TimerTask() {
            override fun run() {
                onTimerEvent(item)
            }
        }, calculatedStartDelay, dayInMilliseconds)
    }

    private fun onTimerEvent(item: PlaylistItem<*>) {
        logger.debug(
            this, "onTimerEvent. isAllowedToPlay: ${item.isAllowedToPlay()} " +
                    "item: ${item.playlistKey}"
        )
        // The timer repeats daily regardless of dates or days of week, so permission is checked
        // again at each firing; presenter exceptions are logged and not rethrown from the task.
        if (item.isAllowedToPlay()) {
            try {
                val trigger = PlaylistItemTrigger(item, scheduleString, 0L)
                playlistPresenter.onEvent(trigger, false)
            } catch (e: Exception) {
                logger.error(this, "Can't invoke onEvent", e)
            }
        }
    }

    fun unregister() {
        logger.trace(this, "unregister")
        timer.cancel()
    }
}
