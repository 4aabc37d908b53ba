/*
 * Immutable record of one process error: its reason, the active time it began, and its timeout,
 * with checks on the reason.
 */
package com.evbetia.player.app.services.guard.monitor.process

data class ProcessError(val reason: ProcessErrorReason, val startTime: Long, val timeout: Int) {

    fun isActive() = reason !== ProcessErrorReason.NONE

    fun isCrash() = reason === ProcessErrorReason.CRASH

    fun isAnr() = reason === ProcessErrorReason.ANR

    fun isAnrOrCrash() = isAnr() || isCrash()

    fun isProbableDead() = reason === ProcessErrorReason.PROBABLE_DEAD

    /**
     * Only an active error can time out, and only once elapsed time is strictly greater than the
     * timeout.
     */
    fun isTimedOut(uptime: Long) = isActive() && elapsed(uptime) > timeout

    fun elapsed(uptime: Long) = uptime - startTime

}
