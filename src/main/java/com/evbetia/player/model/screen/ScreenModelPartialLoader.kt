/*
 * Loads a screen in two stages. When enabled, construction immediately preloads and initializes
 * only the screen's start items. Each later pollPartialItems call then checks those items. As soon
 * as any start item is loaded and allowed to play, or all have finished loading, it triggers
 * screen.preloadAndInit for the rest. The two result flags are volatile and stop further polling
 * once either becomes true.
 */
package com.evbetia.player.model.screen

import com.evbetia.player.model.ScreenModel
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem

class ScreenModelPartialLoader(val screen: ScreenModel, enable: Boolean) : Loggable() {

    @Volatile
    private var partialStartItems: List<PlaylistItem<*>>? = null

    @Volatile
    var isPartialLoadFinished = false
        private set

    @Volatile
    var isPartialPlayReady = false
        private set

    /**
     * This relies on declaration order. Property initializers run top to bottom, so
     * partialStartItems has already been set to null before prepareStartItems assigns it. Because
     * of the && short-circuit, start items are prepared only when enable is true.
     */
    @JvmField
    val isActive = enable && prepareStartItems()

    private fun prepareStartItems(): Boolean {
        // A null start-item list makes the loader inactive. An empty list still counts as active.
        val startItems = screen.startItems
        if (startItems != null) {
            if (isLogDebug) {
                logDebug("initializing " + startItems.size + " start items ")
            }
            for (item in startItems) {
                if (isLogDebug) {
                    logDebug("initializing $item ${item.creativeLabel} ${item.logCreativeKey}")
                }
                item.preload(0)
                item.init(0)
            }
            partialStartItems = startItems
            return true
        }
        return false
    }

    /**
     * Once either flag is true, the guard makes later calls do nothing, so subsequent polls do not
     * trigger preloadAndInit again.
     */
    fun pollPartialItems() {
        //check for the start items readiness
        if (isActive && !isPartialPlayReady && !isPartialLoadFinished) {
            // Both checks are evaluated on every poll, and either one alone is enough to start the
            // full load.
            isPartialLoadFinished = isAllPartialLoadFinished()
            isPartialPlayReady = isPartialLoadReadyToPlay()
            if (isPartialPlayReady || isPartialLoadFinished) {
                logDebug("playlist load polling: partial items load is finished, initializing the rest")
                screen.preloadAndInit()
            }
        }
    }

    /**
     * A single qualifying item is enough. For example, with three start items where only the
     * second is loaded and allowed to play, this returns true.
     */
    private fun isPartialLoadReadyToPlay(): Boolean {
        val items = partialStartItems
        if (items != null) {
            if (isLogDebug) {
                logDebug("isPartialLoadReadyToPlay: checking " + items.size + " partialStartItems")
            }
            for (item in items) {
                if (isLogDebug) {
                    logDebug("isPartialLoadReadyToPlay: startItem " + item + " isLoadComplete=" + item.isLoadComplete + " isAllowedToPlay " + item.isAllowedToPlay)
                }
                if (item.isLoadComplete && item.isAllowedToPlay) {
                    if (isLogDebug) {
                        logDebug("isPartialLoadReadyToPlay: startItem $item is ready")
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Every item must report finished. An empty list returns true on the first poll, which starts
     * the full load at once, while a null list returns false.
     */
    private fun isAllPartialLoadFinished(): Boolean {
        val items = partialStartItems
        if (items != null) {
            for (element in items) {
                if (!element.isLoadingElementsFinished) {
                    if (isLogDebug) {
                        logDebug("isAllPartialLoadFinished: startItem $element is not finished yet")
                    }
                    return false //has work to do
                }
            }
            if (isLogDebug) {
                logDebug("isAllPartialLoadFinished: all items are finished")
            }
            return true
        }
        return false
    }
}
