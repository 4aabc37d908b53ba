package com.evbetia.player.ui;

import com.evbetia.player.app.event.PlaylistItemTrigger;

/**
 * What events and schedulers may ask of the presenter that rotates a screen's playlist items.
 */
public interface IPlaylistPresenter {

    /**
     * Plays the trigger's item; with ignoreQueue the trigger does not wait behind queued ones.
     */
    void onEvent(PlaylistItemTrigger trigger, boolean ignoreQueue);

    void reportEvent(String name, long count);
}
