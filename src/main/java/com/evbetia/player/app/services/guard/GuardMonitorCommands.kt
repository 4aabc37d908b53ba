/*
 * Holds the shared action strings that clients put on intents for the viewer guard monitor
 * service, a ping interval and the ProcessMonitorTimeouts set used for guard monitoring.
 */
package com.evbetia.player.app.services.guard

import com.evbetia.player.app.services.guard.monitor.process.ProcessMonitorTimeouts

import kotlin.jvm.JvmField

object GuardMonitorCommands {

    // Intent actions for ViewerActivityGuardMonitorService
    const val ALIVE_GUARD_MONITOR_START = "ALIVE_GUARD_MONITOR_START"
    const val ALIVE_GUARD_MONITOR_STOP = "ALIVE_GUARD_MONITOR_STOP"
    const val ALIVE_GUARD_MONITOR_PING = "ALIVE_GUARD_MONITOR_PING"
    const val ALIVE_GUARD_MONITOR_STOP_SERVICE = "ALIVE_GUARD_MONITOR_STOP_SERVICE"
    const val ALIVE_GUARD_MONITOR_START_SERVICE = "ALIVE_GUARD_MONITOR_START_SERVICE"

    const val PING_INTERVAL = 16000

    /**
     * Exposed as a static field so Java code reads it without a getter.
     */
    @JvmField
    val GUARD_MONITOR_TIMEOUTS = ProcessMonitorTimeouts(
        40000,
        8000,
        4000,
        24000
    )
}
