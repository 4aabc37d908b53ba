/*
 * Stops the same action id from being processed twice at once: tryMarkInFlight claims an id in a
 * concurrent set and markCompleted releases it.
 */
package com.evbetia.player.app.service.device

import java.util.concurrent.ConcurrentHashMap

internal class PendingActionInFlightTracker {
    private val inFlightActionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun tryMarkInFlight(actionId: String?): Boolean {
        // A null id is never tracked, so it always passes and never blocks.
        val id = actionId ?: return true
        return inFlightActionIds.add(id)
    }

    fun markCompleted(actionId: String?) {
        val id = actionId ?: return
        inFlightActionIds.remove(id)
    }

    fun clear() {
        inFlightActionIds.clear()
    }
}
