/*
 * Supplies java.util.Timer instances through one factory call.
 */
package com.evbetia.player.model.item.schedule

import java.util.Timer

interface ITimerProvider {

    fun createTimer(): Timer
}
