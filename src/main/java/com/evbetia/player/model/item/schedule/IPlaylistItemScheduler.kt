/*
 * Contract with register, taking a list of playlists, and a no-argument unregister.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.model.PlaylistModel

interface IPlaylistItemScheduler {

    fun unregister()
    fun register(playlists: List<PlaylistModel>)
}
