/*
 * Checks one pid against ActivityManager on each validateProcess call. If the ping has not
 * expired, it first reads the process error state; only if that shows no crash or ANR does it
 * check whether the pid is still in the running-process list. Results are fed into
 * ProcessValidatorStatus, which owns the error and ping clocks and decides shouldRestart and
 * restartReason. Failed platform calls are swallowed and logged at most once per 30 s. Status
 * details are logged at warn on every check while something is wrong; otherwise they go to info
 * every 2 minutes, or to trace every 30 s when debug logging is enabled.
 */
package com.evbetia.player.app.services.guard.monitor.process

import android.app.ActivityManager
import android.content.Context
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.time.TimeProvider

open class ProcessValidator(val name: String, val pid: Int,
                            appLogger: ILogger,
                            val context: Context,
                            val timeProvider: TimeProvider,
                            timeouts: ProcessMonitorTimeouts,
                            logger: ObjectLogger? = null) {

    /**
     * Falls back to a logger of its own when none is passed in.
     */
    val logger: ObjectLogger = logger ?: ObjectLogger(appLogger, this, "$name:$pid")

    private val status = ProcessValidatorStatus(timeProvider, timeouts)
    /**
     * Null until the first platform error has been logged.
     */
    private var lastPlatformErrorLogTime: Long? = null
    /**
     * Active-time stamps of the last info and trace detail logs; starting at 0 means the first
     * healthy check logs at info once active time passes 120000.
     */
    private var checkLogInfoElapsed: Long = 0
    private var checkLogDebugElapsed: Long = 0

    open val shouldRestart: Boolean
        get() = status.getShouldRestart()

    val error
        get() = status.error

    open fun ping() {
        status.ping()
    }

    open fun validateProcess(): Boolean {

        // Captures the reason before the checks so that any transition can be logged afterwards.
        val prevError = status.error.reason

        // An expired ping already means a restart is due, so both platform calls are skipped.
        if (!status.isPingExpired() && checkProcessNotAnrOrCrash()) {

            checkProcessIsAlive()

        }

        logErrorChange(prevError, status.error.reason)

        logStatus()

        // Re-reads shouldRestart against the current time, after the status has been updated.
        return !shouldRestart

    }

    open val restartReason: String
        get() = status.getRestartReason()

    open fun getProcessInfo(pid: Int): ActivityManager.RunningAppProcessInfo? {

        return AndroidUtil.getAppProcessInfo(context, pid)

    }

    open fun getProcessError(pid: Int): ActivityManager.ProcessErrorStateInfo? {

        return AndroidUtil.getProcessErrorState(context, pid)

    }

    private fun checkProcessNotAnrOrCrash(): Boolean {

        // CRASH is never cleared by the status (only ANR and PROBABLE_DEAD are), so once a crash
        // is recorded the process stays crashed until the crash timeout forces a restart.
        if (status.error.isCrash()) {

            // if crashed no need in checks
            return false

        }

        try {

            // Null means no error state is listed for the pid, which is treated as no error;
            // conditions not matched by the when leave the status unchanged.
            val processError = getProcessError(pid)

            if (null != processError) {

                when(processError.condition) {

                    ActivityManager.ProcessErrorStateInfo.NO_ERROR -> status.onNoListedErrors()

                    ActivityManager.ProcessErrorStateInfo.CRASHED -> status.onCrash()

                    ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING -> status.onAnr()

                }

            } else {

                status.onNoListedErrors()

            }

        } catch (e: Throwable) {

            // On failure the status keeps its previous error, and the return value is based on
            // that error.
            logPlatformCallError("process error state check failed, skip this check", e)

        }

        return !status.error.isAnrOrCrash()

    }

    private fun checkProcessIsAlive() {

        if (status.error.isAnrOrCrash()) {

            // если состояние ошибочное не нужно проводить проверку активности процесса
            // в списке ActivityManager.RunningAppProcesses

            return

        }

        try {

            // Absence from the list becomes PROBABLE_DEAD only if the pid has been seen in the
            // list before.
            val processInfo = getProcessInfo(pid)

            // имеет ли системный процесс информацию об этом процессе
            status.onActivityManagerProcessList(processInfo != null)

        } catch (e: Throwable) {

            logPlatformCallError("process list check failed, skip this check", e)

        }

    }

    private fun logPlatformCallError(message: String, e: Throwable) {

        val now = timeProvider.getActiveTime()

        // Logs if nothing has been logged yet, if the clock went backwards, or if 30000 ms have
        // passed; example: after a log at 10000, a failure at 35000 is silent, while one at 40000
        // is logged.
        if (null == lastPlatformErrorLogTime || now < lastPlatformErrorLogTime!! || now - lastPlatformErrorLogTime!! >= PLATFORM_ERROR_LOG_INTERVAL_MS) {

            logger.error("$message (will not log more platform errors for ${PLATFORM_ERROR_LOG_INTERVAL_MS/1000}sec)", e)

            lastPlatformErrorLogTime = now

        }

    }

    private fun logErrorChange(oldReason: ProcessErrorReason, newReason: ProcessErrorReason) {

        if (oldReason === newReason) {

            // no changes, no need to log

            return

        }

        // A move to any error is logged at warn, and a clear back to NONE is logged at info.
        if (newReason !== ProcessErrorReason.NONE) {

            logger.warn("process $newReason error set")

        } else {

            logger.info("process $oldReason cleared to NONE")

        }

    }

    private fun logStatus() {

        // Resetting both stamps here means the info and trace logs resume only 2 minutes or 30 s
        // after the problem clears.
        if (status.isPingExpired() || status.error.isActive()) {

            // have some errors, need to log details in warn level

            logger.warn(status.getDetails())

            checkLogInfoElapsed = timeProvider.getActiveTime()

            checkLogDebugElapsed = timeProvider.getActiveTime()

            // not need to log it in debug
            return

        }

        // Trace output is written only when debug logging is enabled and the info log did not fire
        // on this check.
        if (timeProvider.getActiveTime() - checkLogInfoElapsed > 120000L) {

            logger.info(status.getDetails())

            checkLogInfoElapsed = timeProvider.getActiveTime()

            checkLogDebugElapsed = timeProvider.getActiveTime()

        } else if (logger.isLogDebug() && timeProvider.getActiveTime() - checkLogDebugElapsed > 30000L) {

            logger.trace(status.getDetails())

            checkLogDebugElapsed = timeProvider.getActiveTime()

        }

    }

    companion object {

        private const val PLATFORM_ERROR_LOG_INTERVAL_MS = 30L * 1000L

    }

}
