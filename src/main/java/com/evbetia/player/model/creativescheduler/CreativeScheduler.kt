/*
 * Schedules daily timer tasks for playlist items that force play of scheduled content, and sends a
 * "schedule" trigger to the playlist presenter each time one fires. register walks every playlist
 * of the screen model and schedules each qualifying item on a shared Timer, with its first delay
 * taken from DateUtils and a period of one day. Each firing runs on the Timer's own thread, checks
 * that the item may play, may attach a scheduled duration, and hands the trigger to the presenter.
 * If no presenter has been set, or it has been collected, triggers are skipped.
 */
package com.evbetia.player.model.creativescheduler

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.model.ScreenModel
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.ui.IPlaylistPresenter
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class CreativeScheduler : ICreativeScheduler {

    private var timer:Timer? = null
    /**
     * Held weakly, so the scheduler does not keep the presenter alive; once it is collected, get()
     * returns null and firings do nothing.
     */
    private var playlistPresenter: WeakReference<IPlaylistPresenter>? = null
    private val logger: ILogger = AppContext.logger()


    override fun register(screenModel: ScreenModel) {
        // Each call replaces the timer, so tasks from an earlier registration stop. A cancelled
        // Timer cannot accept new tasks. All playlists of the screen share the new timer.
        timer?.cancel()
        timer = Timer()
        screenModel.playlist.playlists
                .forEach {
                    registerPlaylistItems(it.playlistItems)
                }
    }

    private fun registerPlaylistItems(playlistItems: List<PlaylistItem<*>>) {
        playlistItems.forEach {

            // The recurrence time is read as seconds after midnight, since it is multiplied by
            // 1000 and then compared with milliseconds of the day; for example, 3600 becomes
            // 3,600,000 ms, which is 01:00.
            val startReccurenceTime = it.startReccurenceTime
            val forcedPlayscheduledContent = it.forcePlayScheduledContent

            // Items with no start time, or without the force flag, get no task at all.
            if (startReccurenceTime != null && forcedPlayscheduledContent) {
                val startTime = startReccurenceTime * 1000L

                val calculatedStartDelay = DateUtils.calculateStartTime(startTime)
                logger.debug(this, "calculatedStartDelay: $calculatedStartDelay reccurrence: ${DateUtils.DAY_IN_MILLIS}")
                // Timer.schedule with a period repeats at a fixed delay, so each later run is
                // timed from when the previous one actually ran.
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        notifyCreativeScheduled(it)
                    }
                }, calculatedStartDelay, DateUtils.DAY_IN_MILLIS)
            }
        }

    }

    override fun setPlaylistPresenter(playlistPresenter: IPlaylistPresenter) {
        this.playlistPresenter = WeakReference(playlistPresenter)
    }

    /**
     * Called on the Timer thread, not the caller's thread.
     */
    private fun notifyCreativeScheduled(playlistItem: PlaylistItem<*>?) {
        if (playlistItem != null && playlistItem.isAllowedToPlay()) {
            val itemTrigger = PlaylistItemTrigger(playlistItem, "schedule", 0)

            if (playlistItem.forceScheduledDuration && playlistItem.startReccurenceTime != null) {
                val expireReccurenceTime = playlistItem.expireReccurenceTime
                if (expireReccurenceTime != null) {
                    // Uses the same units as the recurrence times; for example, start 3600 and
                    // expire 5400 give 1800. When there is no expire time, no duration is set.
                    val scheduledDuration = expireReccurenceTime - playlistItem.startReccurenceTime!!
                    itemTrigger.scheduledDuration = scheduledDuration
                }
            }

            playlistPresenter?.get()?.onEvent(itemTrigger, false)
        }
    }

    /**
     * Leaves the presenter reference in place; a later register creates a fresh Timer.
     */
    override fun unregister() {
        timer?.cancel()
    }

}
