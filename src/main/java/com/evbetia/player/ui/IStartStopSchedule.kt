package com.evbetia.player.ui

import com.evbetia.player.app.event.PlaylistItemTrigger
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.schedule.models.Schedule

/**
 * Callbacks for when a schedule starts and ends. Start is given the trigger that fired; stop is
 * given the affected playlist item.
 */
interface IStartStopSchedule {
    /**
     * Specifies behavior after [PlaylistItemTrigger] and [Schedule] starts.
     *
     * @param playlistItemTrigger that trigger.
     * @param schedule that has started.
     */
    fun onStartSchedule(playlistItemTrigger: PlaylistItemTrigger, schedule: Schedule)
    /**
     * Specifies behavior after [PlaylistItem] and [Schedule] end.
     *
     * @param playlistItem which was affected by the [Schedule].
     * @param schedule that has finished.
     */
    fun onStopSchedule(playlistItem: PlaylistItem<*>, schedule: Schedule)
}
