/*
 * Requires three Back presses, each within three seconds of the previous one, before a protected
 * exit proceeds. confirmNavigateBack counts presses, shows a toast with the presses left, and
 * schedules a timeout reset. reset clears the count, the timestamp, the toast and any pending
 * timeout. A stale sequence is cleared either by the posted runnable or by the elapsed-time check
 * on the next press.
 */
package com.evbetia.player.app.activity.entry

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger

/**
 * The default handler uses the main looper, so the timeout reset runs on the UI thread.
 */
class ProtectedPlaybackExit(
    private val resetHandler: Handler = Handler(Looper.getMainLooper())
) {
    private val logger: ObjectLogger by lazy { Log.logger(this) }
    private var backCount: Int = 0
    private var lastBackElapsed: Long = 0L
    private var toast: Toast? = null
    private val resetRunnable = Runnable {
        reset("timeout")
    }

    /**
     * @return true の場合のみ呼び出し元が finish / 確認遷移を継続する。
     */
    fun confirmNavigateBack(activity: Activity, reason: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A lastBackElapsed of 0 means no press is pending. For example, with presses at 10000 and
        // 13500 ms, the gap of 3500 is at least 3000, so the second press counts as the first.
        if (0 < lastBackElapsed && CONFIRM_TIMEOUT_MS <= now - lastBackElapsed) {
            reset("expired")
        }

        backCount++
        lastBackElapsed = now
        val remaining = REQUIRED_BACK_COUNT - backCount
        logger.info("protected playback exit Back press count=$backCount, remaining=$remaining ($reason)")

        // Presses one, two and three give remaining values of 2, 1 and 0. Only the third clears
        // the state and returns true.
        if (REQUIRED_BACK_COUNT <= backCount) {
            reset("confirmed")
            logger.info("protected playback exit confirmed ($reason)")
            return true
        }

        showToast(activity, remaining)
        // Removing the old callback first makes the single timeout fire 3000 ms after the latest
        // press.
        resetHandler.removeCallbacks(resetRunnable)
        resetHandler.postDelayed(resetRunnable, CONFIRM_TIMEOUT_MS)
        return false
    }

    fun reset(reason: String) {
        // Logs only when a sequence was in progress, but clears the state either way.
        if (0 < backCount) {
            logger.info("protected playback exit reset ($reason), count=$backCount")
        }
        backCount = 0
        lastBackElapsed = 0L
        toast?.cancel()
        toast = null
        resetHandler.removeCallbacks(resetRunnable)
    }

    private fun showToast(activity: Activity, remaining: Int) {
        toast?.cancel()
        // remaining can only be 2 or 1 here, because a count of 3 returns before the toast is
        // shown.
        val message = if (remaining == 2) {
            "Quickly press Back again two times to exit playback"
        } else {
            "Quickly press Back again one time to exit playback"
        }
        toast = Toast.makeText(activity, message, Toast.LENGTH_LONG).also {
            it.show()
        }
        logger.info("protected playback exit prompt shown: $message")
    }

    companion object {
        private const val REQUIRED_BACK_COUNT = 3
        private const val CONFIRM_TIMEOUT_MS = 3000L
    }
}
