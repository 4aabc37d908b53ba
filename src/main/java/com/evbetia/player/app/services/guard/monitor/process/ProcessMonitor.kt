/*
 * Watches one process from a background thread started by start(), which asks a ProcessValidator
 * to check the pid every 2000 ms. When the validator reports that a restart is due, the monitor
 * terminates itself, requests an app fast start and then kills the pid. ping() passes liveness
 * pings to the validator. State changes and checks take the monitor's lock. A generation counter
 * ensures that only the most recently started thread calls terminate when it exits.
 */
package com.evbetia.player.app.services.guard.monitor.process

import android.content.Context
import android.os.Process
import com.evbetia.player.app.App
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.util.time.TimeProvider

open class ProcessMonitor(val name: String, val pid: Int, val appLogger: ILogger, val context: Context,
                          val timeouts: ProcessMonitorTimeouts,
                          val timeProvider: TimeProvider) {

    private var isTerminated = false
    /**
     * Each start increments this, and each thread keeps its own value; on exit a thread calls
     * terminate only if its value is still current.
     */
    private var generation = 0

    val logger = ObjectLogger(appLogger, this, "$name:$pid")
    private var thread: Thread? = null
    /**
     * Created on the first ping or check, so an overridden createProcessValidator takes effect,
     * and the ping clock starts from that moment rather than from construction.
     */
    private val processValidator by lazy { createProcessValidator() }

    open fun isMonitorTerminated() = isTerminated

    open fun createProcessValidator(): ProcessValidator {

        return ProcessValidator(name, pid, appLogger, context, timeProvider, timeouts)

    }

    @Synchronized
    open fun start() {

        if (isTerminated) {
            logger.error("unexpected start: process monitor already stopped")
            terminate()
        }

        // Clearing the flag lets a previously terminated monitor run again; the new thread gets a
        // fresh generation.
        isTerminated = false
        val gen = ++generation

        thread = startThread("ProcessMonitor-$name::$pid") {

            runMonitor(gen)

        }

    }

    open fun startThread(name: String, runnable: () -> Unit): Thread {

        val thread = Thread(Runnable {

            runnable()

        }, name)

        thread.start()

        return thread

    }

    @Synchronized
    open fun terminate() {
        isTerminated = true
        // Interrupting the thread makes its sleep throw InterruptedException, which ends the check
        // loop.
        this.thread?.interrupt()
        this.thread = null
    }

    @Synchronized
    open fun ping() {
        processValidator.ping()
    }

    private fun runMonitor(gen: Int) {

        logger.debug("monitor check thread is started for pid=$pid")

        try {

            // The loop ends when checkProcess returns false; terminate runs on every exit path of
            // the latest started run, including interrupts and errors.
            while(checkProcess()) {

                sleep(MONITOR_CHECK_INTERVAL_MS)

            }

        } catch (e: InterruptedException) {

            logger.trace("monitor thread interrupted")

        } catch (e:Throwable) {

            logger.error("monitor thread error", e)

        }

        // Example: start (gen 1), terminate, start (gen 2); when the gen-1 thread finally exits,
        // generation is 2, so it does not terminate the new run.
        synchronized(this) {
            if (gen == generation) terminate()
        }

        logger.trace("monitor thread exit")

    }

    @Throws(InterruptedException::class)
    open fun sleep(ms: Long) {

        Thread.sleep(ms)

    }

    @Synchronized
    private fun checkProcess(): Boolean {

        // Thread.interrupted also clears the thread's interrupt flag.
        if (isTerminated || Thread.interrupted()) {

            return false

        }

        processValidator.validateProcess()

        if (processValidator.shouldRestart) {

            logger.warn(" restarting process: ${processValidator.restartReason}")

            // restartProcess terminates the monitor itself; returning false then ends the loop.
            restartProcess()

            return false

        }

        return true

    }

    @Synchronized
    private fun restartProcess() {

        if (isTerminated) {

            return

        }

        this.terminate()

        doRestartProcess(context, pid, logger)

    }

    open fun doRestartProcess(context: Context, pid: Int, logger: ObjectLogger) {

        logger.info("requesting player start for pid $pid")

        // The start is requested before the kill because, if pid is the current process, nothing
        // after the kill would run.
        App.requestFastStart(context, 4000)

        try {

            logger.info("killing process $pid")

            Process.killProcess(pid)

        } catch (e: Throwable) {

            logger.error("error killing process $pid", e)

        }

    }

    /**
     * Runs the block while holding the same lock as start, terminate, ping and the checks, so it
     * sees a consistent monitor state.
     */
    @Synchronized
    open fun runSynchronized(r: (ProcessMonitor) -> Unit) {

        r(this)

    }

    companion object {

        private const val MONITOR_CHECK_INTERVAL_MS = 2000L

    }

}
