/*
 * Logs a heartbeat every 120 seconds on the main thread while started. Each heartbeat reports how
 * long the activity has been idle since start, along with its intent action, focus, finishing and
 * configuration-change state and the stored auto-start flag and screen key.
 */
package com.evbetia.player.app.activity.entry

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import java.util.Locale

internal class EntryIdleLogger(
    private val activity: Activity,
    private val appContext: IAppContext
) {
    private companion object {
        const val ENTRY_IDLE_LOG_INTERVAL_MS = 120_000L
    }

    private val logger by lazy { ObjectLogger(appContext.logger, this) }
    private val handler = Handler(Looper.getMainLooper())
    private var startMs = 0L

    /**
     * Reposts itself after each run, so it repeats until stop removes it.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            logHeartbeat()
            handler.postDelayed(this, ENTRY_IDLE_LOG_INTERVAL_MS)
        }
    }

    fun start() {
        // Clears any pending post first, so calling start twice does not schedule two chains; the
        // idle clock also restarts.
        handler.removeCallbacks(heartbeatRunnable)
        startMs = SystemClock.elapsedRealtime()
        handler.postDelayed(heartbeatRunnable, ENTRY_IDLE_LOG_INTERVAL_MS)
    }

    fun stop() {
        handler.removeCallbacks(heartbeatRunnable)
        startMs = 0L
    }

    private fun logHeartbeat() {
        // A startMs of 0 means stopped and reports zero idle time. For example, 7384 s splits into
        // 2 h, 3 min and 4 s, printed as 02:03:04.
        val idleSeconds = if (startMs == 0L) 0L else ((SystemClock.elapsedRealtime() - startMs) / 1_000)
        val hours = idleSeconds / 3_600
        val minutes = (idleSeconds % 3_600) / 60
        val seconds = idleSeconds % 60
        val idleTime = "%02d:%02d:%02d".format(Locale.US, hours, minutes, seconds)

        val store = appContext.sharedStore
        val autoStart = store.isAutoStart
        val screenKey = store.screenKey
        val intentAction = activity.intent?.action
        val hasFocus = activity.hasWindowFocus()
        val isFinishing = activity.isFinishing
        val isChangingConfig = activity.isChangingConfigurations

        logger.info(
            "EntryActivity idle heartbeat: " +
                "autoStartPref=$autoStart, screenKey=$screenKey, intentAction=$intentAction, " +
                "idleTime=$idleTime, hasWindowFocus=$hasFocus, isFinishing=$isFinishing, changingConfig=$isChangingConfig"
        )
    }
}
