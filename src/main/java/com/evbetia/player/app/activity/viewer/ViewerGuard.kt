/*
 * Manages the two watchdogs of a viewer: a scheduled restart and a keep-alive monitor on the
 * viewer's view. start reads the shared store and turns each watchdog on or off. detach only
 * unhooks the view and drops the schedule, leaving the monitor itself running. stop shuts down the
 * monitor and the schedule.
 */
package com.evbetia.player.app.activity.viewer

import android.view.ViewGroup
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.services.guard.client.IViewAliveMonitor

class ViewerGuard(
    private val viewerActivity: ViewerActivity,
    private val screenAliveMonitor: IViewAliveMonitor
) {
    /**
     * Holds the running schedule, or null when none is active; only this class assigns it.
     */
    var restartScheduler: ViewerRestartScheduler? = null
        private set

    fun start(view: ViewGroup) {
        viewerActivity.logTrace("startRestartMonitor")
        // Cancelling first keeps a repeated start from leaving an earlier schedule running next to
        // the new one.
        stopRestartScheduler()

        val context = viewerActivity.appContext
        if (context.sharedStore.isRestartScheduleEnabled) {
            viewerActivity.logTrace("startRestartMonitor: starting restart schedule")
            restartScheduler = ViewerRestartScheduler(viewerActivity.currentPlayerPresenter, viewerActivity).also { scheduler -> scheduler.start() }
        } else {
            context.logger.info(viewerActivity, "restart schedule is disabled")
            // By this point the earlier call has already cleared the schedule, so this call does
            // nothing more.
            stopRestartScheduler()
        }

        if (context.sharedStore.isRestartKeepAlive) {
            viewerActivity.logTrace("startRestartMonitor: starting alive monitor")
            screenAliveMonitor.start()
            screenAliveMonitor.attachView(view)
        } else {
            viewerActivity.logTrace("startRestartMonitor: restart monitor is disabled")
            screenAliveMonitor.stop()
        }
    }

    fun detach() {
        viewerActivity.logTrace("detachViewMonitoring")
        screenAliveMonitor.detachView()
        stopRestartScheduler()
    }

    fun stop() {
        viewerActivity.logTrace("stopViewMonitoring")
        screenAliveMonitor.stop()
        stopRestartScheduler()
    }

    /**
     * Safe to call repeatedly: it cancels and logs only when a schedule exists.
     */
    private fun stopRestartScheduler() {
        viewerActivity.logTrace("stopRestartScheduler")
        restartScheduler?.also { scheduler ->
            val logger = viewerActivity.appContext.logger
            logger.info(viewerActivity, "removing restart schedule")
            scheduler.cancel()
            restartScheduler = null
        }
    }
}
