/*
 * Schedules a one-shot app fast start after delay milliseconds unless cancel runs first. Each
 * start replaces any pending timer, and the task clears the field only if it still holds its own
 * timer.
 */
package com.evbetia.player.app.services.guard

import android.content.Context
import com.evbetia.player.app.App
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import java.util.Timer
import java.util.TimerTask

class ResumeRestartTimer(
    val appContext: IAppContext,
    val context: Context,
    val delay: Long,
    logger: ObjectLogger? = null
) {

    private var resumeRestartTimer: Timer? = null
    val logger = logger ?: ObjectLogger(appContext.getLogger(), this);


    companion object {
        @JvmStatic
        fun create(appContext: IAppContext, context: Context, delay: Long) = ResumeRestartTimer(appContext, context, delay);
    }

    fun start() {
        // Cancelling first keeps at most one restart pending.
        cancel();
        val timer = Timer("monitorResume.restartTimer", true)
        resumeRestartTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                logger.info("monitor resume: requesting app fast start on resume timeout")
                App.requestFastStart(context, 2000)
                // A start call made meanwhile may have stored a newer timer, which must not be
                // dropped.
                if (resumeRestartTimer === timer) resumeRestartTimer = null
                // Stops the timer's background thread once its single task has run.
                timer.cancel()
            }
        }, delay)
        logger.info("monitor resume restart timer started, restart in $delay ms")
    }

    fun cancel() {
        resumeRestartTimer?.let {
            it.cancel()
            resumeRestartTimer = null
            logger.info("monitor resume restart timer cancelled")
        }
    }

}
