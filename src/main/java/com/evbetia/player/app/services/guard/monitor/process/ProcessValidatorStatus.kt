/*
 * Tracks, for one process, when it was last pinged, whether it has ever been seen in the
 * ActivityManager process list, and its current ProcessError, using the TimeProvider's active time
 * as the clock. Event methods move the error between NONE, ANR, CRASH and PROBABLE_DEAD. A restart
 * is due once the ping is older than timeouts.ping, or once the active error has outlived its own
 * timeout. getRestartReason and getDetails render this state for logs.
 */
package com.evbetia.player.app.services.guard.monitor.process

import com.evbetia.player.util.time.TimeProvider

class ProcessValidatorStatus(val timeProvider: TimeProvider, val timeouts: ProcessMonitorTimeouts) {

    /**
     * The ping clock starts at construction, so if no ping ever arrives, expiry counts from
     * creation; hadPing tells the two cases apart.
     */
    private var pingTime: Long = getSysUptime()
    private var seenInAm: Boolean = false
    var error: ProcessError = ProcessError(ProcessErrorReason.NONE, getSysUptime(), 0)
        private set
    private var hadPing: Boolean = false

    fun getSysUptime(): Long {

        return timeProvider.getActiveTime()

    }

    val hasExpiredError: Boolean
        get() = error.isActive() && error.isTimedOut(getSysUptime())

    fun getPingElapsed() = getSysUptime() - pingTime

    /**
     * The comparison is strict: with a ping timeout of 10000, an elapsed time of 10000 has not
     * expired, while 10001 has.
     */
    fun isPingExpired() = getPingElapsed() > timeouts.ping

    fun getShouldRestart() = isPingExpired() || hasExpiredError

    fun ping() {
        pingTime = getSysUptime()
        hadPing = true
    }

    fun onActivityManagerProcessList(inAmList: Boolean) {

        if (inAmList) {

            seenInAm = true

            // Reappearing in the list clears only PROBABLE_DEAD; an ANR or CRASH is kept.
            if (error.isProbableDead()) {

                clearError()

            }

        } else if (seenInAm && !error.isActive()) {

            // Being missing counts only after the process has been seen in the list, and only
            // while no error is active.
            setError(ProcessErrorReason.PROBABLE_DEAD)

        }

    }

    fun onNoListedErrors() {

        if (error.isAnr()) {

            clearError()

        }

    }

    fun onAnr() {

        // A new ANR neither replaces a CRASH nor restarts the clock of an existing ANR.
        if (!error.isAnrOrCrash()) {

            setError(ProcessErrorReason.ANR)

        }

    }

    fun onCrash() {

        // A crash overrides any error, but it keeps the start time of an error that is already
        // active.
        setError(ProcessErrorReason.CRASH)

    }

    private fun setError(reason: ProcessErrorReason) {

        val now = getSysUptime()

        // Example: an ANR set at 5000, followed by a CRASH at 8000, gives a crash error starting
        // at 5000 with the crash timeout.
        val startTime = if (error.isActive()) {

            error.startTime

        } else {

            now

        }

        val timeout = getTimeout(reason)

        error = ProcessError(reason, startTime, timeout)

    }

    private fun getTimeout(reason: ProcessErrorReason): Int {

        // Every reason other than ANR and CRASH takes the probableDead timeout.
        return when(reason) {

            ProcessErrorReason.ANR -> timeouts.anr

            ProcessErrorReason.CRASH -> timeouts.crash

            else -> timeouts.probableDead

        }

    }

    fun clearError() {

        error = ProcessError(ProcessErrorReason.NONE, getSysUptime(), 0)

    }

    fun getRestartReason(): String {

        if (getShouldRestart()) {

            if (isPingExpired()) {

                val pingInfo = if (hadPing) {

                    "last ping ${getPingElapsed()} ms ago"

                } else "no ping since start"

                return "ping expired, $pingInfo"

            } else if (hasExpiredError) {

                return "error ${error.reason}"

            }

            return "unexpected reason"

        }

        return "no restart required"

    }

    fun getDetails(): String {

        return StringBuilder().apply {

            if (error.isActive()) {

                val errorElapsed = error.elapsed(getSysUptime())

                append("error: ${error.reason.name} ${errorElapsed}ms ago")

                // Remaining seconds are rounded down by integer division: with a timeout of 30000
                // and 12500 elapsed, it prints 17sec.
                if (error.isTimedOut(getSysUptime())) {

                    append(" has timed out (timeout: ${error.timeout}ms); ")

                } else append(", will timeout in ${(error.timeout - errorElapsed)/1000}sec; ")

            }

            if (hadPing) {

                append("last ping ${getPingElapsed()}ms ago")

            } else append("no ping since start")

            if (isPingExpired()) {

                append(", expired")

            } else {

                // Uses the same integer division; with a ping timeout of 10000 and 4200 elapsed,
                // it prints 5sec.
                append(", will expire in ${(timeouts.ping - getPingElapsed())/1000}sec")

            }

        }.toString()

    }

}
