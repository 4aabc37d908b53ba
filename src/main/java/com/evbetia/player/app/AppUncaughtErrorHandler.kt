/*
 * Installs a process-wide handler for uncaught exceptions that records the crash, may request a
 * restart, and then kills the process. handleException first reads restartConf.
 * recordUncaughtException then sends the crash to Crashlytics, to the app context's error reporter
 * and to the logger, each in its own guard so that one failure does not stop the rest. Time spent
 * recording is taken off the restart delay, and the grace sleep is derived from that delay. Errors
 * inside the handler go through logError, which falls back to Android's Log.
 */
package com.evbetia.player.app

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.evbetia.player.app.analytics.Crashlytics
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.AppContext
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.java.KoinJavaComponent

/**
 * Default uncaught exception handler.
 *
 * On an uncaught exception it:
 * 1. Logs the crash and records it in Crashlytics (severity FATAL)
 * 2. Requests a fast restart of the app when keep alive is enabled
 * 3. Sleeps for a short grace period
 * 4. Kills the current process
 */
open class AppUncaughtErrorHandler @JvmOverloads constructor(
    val context: Context,
    private val crashlyticsProvider: () -> Crashlytics = { KoinJavaComponent.get(Crashlytics::class.java) }
) {

    // Restart decision for one crash. restartDelay is the target in milliseconds from the start of
    // handling to the restart, and the restartConf getter always leaves it at 3000.
    data class RestartConf(
        val isSkipped: Boolean,
        val skipReason: String,
        val restartDelay: Int = 3000
    )

    // Resolved on first use, normally inside the crash path, so the provider is not called until
    // an exception is handled.
    private val crashlytics by lazy { crashlyticsProvider.invoke() }

    companion object {
        /**
         * Held in the companion and therefore shared by all instances, so only the first install
         * on any instance sets the handler.
         */
        private val isInstalled = AtomicBoolean(false)

        internal fun resetInstallStateForTest() {
            isInstalled.set(false)
        }
    }

    fun install() {
        if (!isInstalled.compareAndSet(false, true)) {
            logError("handler is already set")
            return
        }
        Thread.setDefaultUncaughtExceptionHandler(::handleException)
    }

    internal fun handleException(thread: Thread, ex: Throwable) {
        val conf = restartConf
        val startTime = elapsedRealtime()

        try {
            recordUncaughtException(thread, ex, conf)
        } catch (e: Throwable) {
            logError("record uncaught exception failed", e)
        }

        // Subtracts the time spent recording from the target delay, with a floor of 2000 ms. With
        // 3000 and 500 ms spent the result is 2500; with 1500 ms spent it is 2000.
        val requestedDelay = 2000.coerceAtLeast(conf.restartDelay - (elapsedRealtime() - startTime).toInt())

        try {
            if (!conf.isSkipped) {
                App.requestFastStart(null, requestedDelay)
            }
        } catch (e: Throwable) {
            logError("request restart failed", e)
        }

        // Grace period before the process is killed.
        try {
            // Sleeps two thirds of the requested delay, capped at 2000 ms: 2500 gives 1666 and
            // 2000 gives 1333.
            sleep(2000L.coerceAtMost(requestedDelay * 2 / 3L))
        } catch (_: Throwable) {
            logError("grace sleep interrupted")
        }

        killCurrentProcess()
    }

    // Open, like elapsedRealtime and sleep, so subclasses can replace the kill, clock and sleep
    // that handleException uses.
    internal open fun killCurrentProcess() {
        Process.killProcess(Process.myPid())
    }

    internal open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    internal open fun sleep(delayMs: Long) = Thread.sleep(delayMs)

    internal fun recordUncaughtException(thread: Thread, ex: Throwable, restartConf: RestartConf) {
        val activityName = AndroidAppContext.getInstance()
            ?.recentActivity
            ?.javaClass
            ?.simpleName
            ?: "No Activity"
        val threadName = thread.name
        // The delay is shown in whole seconds by integer division, so 3000 reads as 3s.
        val restartInfo = if (restartConf.isSkipped) {
            ", restart skipped: ${restartConf.skipReason}"
        } else {
            ", restart in ${restartConf.restartDelay / 1000}s"
        }
        val details = "killing app due to uncaught exception, activity: $activityName, thread: $threadName, ex: $ex$restartInfo"

        try {
            recordCrashlyticsException(ex, details, activityName, restartConf)
        } catch (e: Throwable) {
            logError("error sending crashlytics record $e")
        }
        try {
            AppContext.getInstance().reportUnexpectedError(null, "Unexpected error, restarting application", ex)
        } catch (_: Throwable) {
        }
        try {
            val logger = AppContext.logger()
            logger.wtf(this, details)
            // Blocks up to 2 seconds for the flush, and this time counts against the restart delay
            // computed in handleException.
            logger.forceFlush().get(2L, TimeUnit.SECONDS)
        } catch (_: Throwable) {
            // Falls back to Android's log if the app logger throws or the flush fails or times
            // out.
            Log.e(this.javaClass.simpleName, "$details (write logs has failed)", ex)
        }
    }

    internal fun recordCrashlyticsException(
        ex: Throwable,
        message: String,
        activityName: String,
        restartConf: RestartConf
    ) {
        // When Crashlytics is disabled, nothing is recorded and no keys are built.
        if (crashlytics.isEnabled) {
            val builder = CustomKeysAndValues.Builder()
                .putString("severity", "FATAL")
                .putString("screen_key", AppContext.sharedStore().screenKey)
                .putString("details", message)
                .putString("activity", activityName)
                .putBoolean("auto_restart", !restartConf.isSkipped)
            if (restartConf.isSkipped) {
                builder.putString("auto_restart_skip_reason", restartConf.skipReason)
            }
            crashlytics.recordException(ex, builder.build())
        }
    }

    internal val restartConf: RestartConf
        get() {
            try {
                // If reading the store throws, the error is logged and control falls through to a
                // non-skipped conf, so a restart is still requested.
                if (!AppContext.sharedStore().isRestartKeepAlive) {
                    return RestartConf(isSkipped = true, skipReason = "keep alive not enabled")
                }
            } catch (e: Throwable) {
                logError("error getting restart conf", e)
            }
            return RestartConf(isSkipped = false, skipReason = "")
        }

    // Never throws: if the app logger fails, Log.wtf is tried, and any failure there is ignored.
    internal fun logError(message: String, t: Throwable? = null) {
        try {
            if (t != null) {
                AppContext.logger().wtf(this, message, t)
            } else {
                AppContext.logger().wtf(this, message)
            }
        } catch (e: Throwable) {
            try {
                Log.wtf(javaClass.simpleName, "$message $e (failed to log)")
            } catch (_: Throwable) {
            }
        }
    }

}
