/*
 * Millisecond limits for the ping and for each error reason.
 */
package com.evbetia.player.app.services.guard.monitor.process

data class ProcessMonitorTimeouts(
        val ping: Int,
        val anr: Int,
        val crash: Int,
        val probableDead: Int
)
