package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

/**
 * Used by screen player to notify about the main playlist item count, rounds.
 */
public interface IPlayListener
{
    /**
     * Called before the item starts. onItemStarted follows once it has started.
     */
    void onItemStarting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> item);

    /**
     * Item is about to be completed
     */
    void onItemCompleting(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> item);

    void onItemStarted(ScreenPlayerPresenter screenPlayerPresenter, ScreenPresenter screenPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> item);

    /**
     * Called when a full round of the playlist on the given screen ends.
     */
    void onPlayListRoundComplete(ScreenPresenter screenPresenter);

    void onScreenStart(ScreenPlayerPresenter screen);
}
