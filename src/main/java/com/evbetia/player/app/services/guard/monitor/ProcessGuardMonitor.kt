/*
 * Keeps at most one ProcessMonitor alive for the process id reported by start or ping. Whenever a
 * call brings a different pid, or the current monitor has terminated, the monitor is destroyed and
 * a new one is created. A "monitor.started" flag in a property store named "$name.state" records
 * whether monitoring was last started or stopped, and it stays there across restarts of the
 * process. A separate daemon timer can ask the app to fast-start when it is not cancelled in time.
 */
package com.evbetia.player.app.services.guard.monitor

import android.content.Context

import com.evbetia.player.app.App
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.services.guard.monitor.process.ProcessMonitor
import com.evbetia.player.app.services.guard.monitor.process.ProcessMonitorTimeouts
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.app.store.PropertyStoreHelper
import com.evbetia.player.util.time.TimeProvider

import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.JvmStatic

open class ProcessGuardMonitor(
    val name: String,
    val context: Context,
    val appContext: IAppContext,
    val timeouts: ProcessMonitorTimeouts,
    val monitorProperties: IPropertyStore =
        appContext.createPropertyStore("$name.state"),
    val timeProvider: TimeProvider = TimeProvider.getProvider()
) {

    /**
     * Left open so a subclass can supply a different ProcessMonitor. It receives the name, pid,
     * logger, context, timeouts and time provider of this guard.
     */
    open fun createProcessMonitor(pid: Int): ProcessMonitor {
        return ProcessMonitor( name,pid, appContext.logger, context, timeouts,timeProvider)
    }

    var processMonitor: ProcessMonitor? = null

    private var logger: ObjectLogger = ObjectLogger(appContext.logger, this,name)

    /**
     * Reads and writes the boolean key "monitor.started", naming the same "$name.state" string as
     * the default monitorProperties store.
     */
    val propIsMonitorLastStarted: PropertyStoreHelper.BoolPropertyAccessor =
        PropertyStoreHelper.BoolPropertyAccessor("monitor.started", "$name.state")

    private var resumeRestartTimer: Timer? = null

    init {
        logger.debug("init name=$name to=$timeouts")
    }

    fun isMonitorLastStarted(): Boolean =
        propIsMonitorLastStarted.get(monitorProperties)

    fun setMonitorLastStarted(isStarted: Boolean) {
        propIsMonitorLastStarted.set(monitorProperties, isStarted)
    }

    fun start(pid: Int) {
        // A pid of 0 is rejected and nothing changes, including the persisted flag.
        if (pid == 0) {
            logger.error("startMonitor: received pid=0, ignoring")
            return
        }

        destroyMonitorIfNewPid(pid)

        // When the pid is unchanged and the monitor is still running, start does nothing, so
        // repeated starts for one pid keep one monitor.
        if (processMonitor == null) {
            logger.debug("startMonitor $pid")
            setMonitorLastStarted(true)
            this.processMonitor = createProcessMonitor(pid)
            // Set to true before the monitor starts, so the flag is already persisted even if
            // creating or starting it throws.
            processMonitor!!.start()
        }
    }

    fun stop() {
        // Cleared before the monitor is destroyed; stop is the only place shown that writes false.
        setMonitorLastStarted(false)
        logger.info("stop: ${processMonitor?.pid ?: "no active pid"}")
        destroyMonitor()
    }

    fun ping(pid: Int) {
        if (pid == 0) {
            logger.error("ping: received pid=0, ignoring")
            return
        }
        logger.trace("ping $pid")

        destroyMonitorIfNewPid(pid)

        // A ping for an unknown or replaced pid starts monitoring implicitly, which also sets the
        // persisted started flag.
        if (processMonitor == null) {
            start(pid)
        }

        // Ping the monitor
        processMonitor!!.ping()
    }

    /**
     * Takes a local copy of the field and runs under that monitor's own lock, so the pid and
     * terminated checks see a stable state. destroyMonitor inside the block clears the field, but
     * the local reference stays valid.
     */
    private fun destroyMonitorIfNewPid(pid: Int) {
        // reset monitor if changed pid or if monitor already terminated
        val processMonitor = this.processMonitor
        if (processMonitor != null) {
            processMonitor.runSynchronized {
                val pidDiffers = it.pid != pid
                if (pidDiffers) {
                    warnNewPid(it.pid, pid)
                }

                val terminated = it.isMonitorTerminated()
                // A new pid was already reported by warnNewPid, so the terminated error is logged
                // only when the pid is the same.
                if (terminated && !pidDiffers) {
                    warnTerminated(pid)
                }

                if (pidDiffers || terminated) {
                    destroyMonitor()
                }
            }
        }
    }

    private fun warnNewPid(oldPid: Int, newPid: Int) {
        logger.warn("monitor.ping(): new pid=$newPid differs from monitored pid=$oldPid, assuming new pid $newPid")
    }

    private fun warnTerminated(pid: Int) {
        logger.error("monitor.ping(): monitor for pid=$pid was terminated, starting new for the same pid")
    }

    /**
     * Terminates the monitor and clears the field, so the next start or ping creates a fresh
     * ProcessMonitor.
     */
    private fun destroyMonitor() {
        processMonitor?.let {
            logger.trace("destroyMonitor ${it.pid}")
            it.terminate()
            processMonitor = null
        }
    }

    /**
     * Replaces any pending timer with a daemon Timer that fires once. For example, a ping timeout
     * of 8000 schedules the fast start 12000 ms later.
     */
    fun startResumeTimer() {
        cancelResumeTimer()
        resumeRestartTimer = Timer("$name.resume", true)
        val after = timeouts.ping + 4000L
        resumeRestartTimer?.schedule(object : TimerTask() {
            override fun run() {
                logger.info("monitor resume: requesting app fast start on resume timeout")
                App.requestFastStart(context, 2000)
                // Stops the timer thread after its single run; the field still refers to it until
                // cancelResumeTimer clears it.
                resumeRestartTimer?.cancel()
            }
        }, after)
        logger.info("monitor resume restart timer started, restart in $after ms")
    }

    fun cancelResumeTimer() {
        // Safe to call when no timer is pending; the cancel message is logged only when a timer
        // existed.
        resumeRestartTimer?.let {
            it.cancel()
            resumeRestartTimer = null
            logger.info("monitor resume restart timer cancelled")
        }
    }

    companion object {
        /**
         * Builds a guard with the default property store and the default time provider.
         */
        @JvmStatic
        fun create(
            id: String,
            appContext: IAppContext,
            context: Context,
            timeouts: ProcessMonitorTimeouts
        ): ProcessGuardMonitor {
            return ProcessGuardMonitor(id, context, appContext, timeouts)
        }
    }
}
