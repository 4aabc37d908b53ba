/*
 * Supplies a plain new java.util.Timer each time one is requested.
 */
package com.evbetia.player.model.item.schedule

import java.util.Timer

class TimerProvider:ITimerProvider {
    override fun createTimer() = Timer()
}
