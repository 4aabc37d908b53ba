/*
 * Sends the viewer activity's liveness commands to ViewerActivityGuardMonitorService. Each public
 * method builds an explicit Intent to that service that carries this process's id under "pid". It
 * then passes the intent to send with one GuardMonitorCommands action. send sets the action and
 * starts the service through AndroidAppContext.startService. Any Throwable from that is caught and
 * logged, so callers never see delivery failures.
 */
package com.evbetia.player.app.services.guard.client

import android.content.Context
import android.content.Intent
import android.os.Process

import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.services.ViewerActivityGuardMonitorService
import com.evbetia.player.app.services.guard.GuardMonitorCommands

class GuardMonitorServiceClient(
) : IGuardMonitorServiceClient {

    /**
     * Hands this client and the given context to ViewAliveMonitor, which then sends its commands
     * through this client.
     */
    override fun createViewMonitor(context : Context? ): IViewAliveMonitor = ViewAliveMonitor(this,context)

    // GUARD MONITOR OF VIEWER ACTIVITY
    override fun guardMonitorStart(ctx: Context?) {
        val intent = Intent(ctx, ViewerActivityGuardMonitorService::class.java).apply {
            // Process.myPid() identifies the sending process, so the service can tell which
            // process the start, stop or ping came from.
            putExtra("pid", Process.myPid())
        }
        send(ctx,intent, GuardMonitorCommands.ALIVE_GUARD_MONITOR_START)
    }

    override fun guardMonitorStop(ctx: Context?) {
        val intent = Intent(ctx, ViewerActivityGuardMonitorService::class.java).apply {
            putExtra("pid", Process.myPid())
        }
        send(ctx,intent, GuardMonitorCommands.ALIVE_GUARD_MONITOR_STOP)
    }

    override fun guardMonitorPing(ctx: Context?) {
        val intent = Intent(ctx, ViewerActivityGuardMonitorService::class.java).apply {
            putExtra("pid", Process.myPid())
        }
        send(ctx,intent, GuardMonitorCommands.ALIVE_GUARD_MONITOR_PING)
    }

    private fun send( ctx : Context?,intent: Intent, action: String) {
        try {
            // The isTrace check avoids building the message string when trace logging is off.
            if (AppContext.logger().isTrace(this)) {
                AppContext.logger().trace(
                    this,
                    "sending $action from ${Process.myPid()}"
                )
            }
            // The action is set here rather than in the callers, so the intent each caller builds
            // differs only in the action passed in.
            intent.action = action
            AndroidAppContext.startService(ctx, intent)
        } catch ( t: Throwable) {
            AppContext.logger().error(
                 this,
                "error communicating with service",
                t
            )
        }
    }

    override fun guardMonitorStopService(ctx: Context?) {
        val intent = Intent(ctx, ViewerActivityGuardMonitorService::class.java).apply {
            putExtra("pid", Process.myPid())
        }
        send(ctx,intent, GuardMonitorCommands.ALIVE_GUARD_MONITOR_STOP_SERVICE)
    }

    override fun guardMonitorStartService(ctx: Context?) {
        val intent = Intent(ctx, ViewerActivityGuardMonitorService::class.java).apply {
            putExtra("pid", Process.myPid())
        }
        send(ctx,intent, GuardMonitorCommands.ALIVE_GUARD_MONITOR_START_SERVICE)
    }
}
