/*
 * Counts started screens, completed playlist rounds and started items by incrementing a plain int
 * in the matching callback. The starting and completing callbacks ignore their events, and the
 * getters return the current totals. The counters are never reset, so they grow for the life of
 * the instance.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

/**
 * Counts started screens, main playlist rounds and started items.
 */
public class PlayListener implements IPlayListener
{
    int screenCount;
    int mainPlaylistRoundCount;
    int mainPlaylistItemCount;

    @Override
    public void onItemStarting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> item)
    {

    }

    @Override
    public void onItemCompleting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> item)
    {

    }

    @Override
    public void onItemStarted(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> item)
    {
        // Counts each started item passed in, whatever screen or playlist it belongs to.
        mainPlaylistItemCount++;
    }

    @Override
    public void onPlayListRoundComplete(ScreenPresenter screenPresenter)
    {
        // Incremented once per round-complete callback, whichever screen presenter reports it.
        mainPlaylistRoundCount++;
    }

    @Override
    public void onScreenStart(ScreenPlayerPresenter screen)
    {
        screenCount++;
    }

    public int getScreenCount()
    {
        return screenCount;
    }

    public int getMainPlaylistRoundCount()
    {
        return mainPlaylistRoundCount;
    }

    public int getMainPlaylistItemCount()
    {
        return mainPlaylistItemCount;
    }
}
