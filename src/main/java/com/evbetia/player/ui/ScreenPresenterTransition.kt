/*
 * Tracks the item transition in progress and the playlist item it leaves from. Started means a
 * transition object is held, even when fromItem is null. Calls to setStarted and setFinished
 * should be paired.
 */
package com.evbetia.player.ui

import com.evbetia.player.app.log.ILogger
import com.evbetia.player.ui.item.PlaylistItemPresenter
import com.evbetia.player.ui.transition.IPresenterTransition

class ScreenPresenterTransition(val logger: ILogger) {
    private var _fromItem: PlaylistItemPresenter<*>? = null

    val fromItem: PlaylistItemPresenter<*>? get() = _fromItem

    val isFrom: Boolean get() = _fromItem != null

    private var _itemTransition: IPresenterTransition? = null

    fun isStarted(): Boolean {
        return _itemTransition != null
    }

    fun isNotStarted(): Boolean {
        return !isStarted()
    }

    fun setStarted(itemTransition: IPresenterTransition, fromItem: PlaylistItemPresenter<*>?) {
        // Starting again with the same transition and item is silent; a different transition or
        // item while one is started is logged through wtf and then replaces it.
        if (this.isStarted() &&
            (itemTransition != _itemTransition || fromItem != _fromItem)) {
            logger.wtf(this, "transition starting without finishing previous")
        }

        _itemTransition = itemTransition
        _fromItem = fromItem
    }

    fun setFinished() {
        _itemTransition = null
        _fromItem = null
    }
}
