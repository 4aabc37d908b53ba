/*
 * Contract for scheduling playlist items by time of day and delivering their triggers to a
 * presenter.
 */
package com.evbetia.player.model.creativescheduler

import com.evbetia.player.model.ScreenModel
import com.evbetia.player.ui.IPlaylistPresenter

interface ICreativeScheduler {
    fun register(screenModel: ScreenModel)
    fun setPlaylistPresenter(playlistPresenter: IPlaylistPresenter)
    fun unregister()
}
