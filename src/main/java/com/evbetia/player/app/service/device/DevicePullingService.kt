/*
 * Drives a device's periodic exchange with a server through the repository. A polling loop reports
 * play, fetches the device, takes its refresh and status intervals from it and dispatches the
 * pending actions it lists; a separate loop sends status on the interval the polling loop last
 * stored. A collector forwards each dispatched action's result back to the repository and releases
 * it in the shared in-flight tracker, so the action can be dispatched again. Most entry points
 * launch onto one single-threaded dispatcher, so replacing and cancelling jobs happens one task at
 * a time.
 */
package com.evbetia.player.app.service.device

import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcher
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcherWithResults
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.PendingActionMapper
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.MDMAction
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DevicePullingService(
    private val deviceRepository: IDeviceRepository,
    private val deviceCommandDispatcher: DeviceCommandDispatcher? = null,
    private val deviceModelProvider: DeviceModelProvider? = null,
) : Loggable(), IDevicePullingService {

    /**
     * Runs at most one coroutine step at a time, so launches made here do not overlap each other.
     */
    private val singleThreadDispatcher = Dispatchers.IO.limitedParallelism(1)

    private var pullingScreenJob: Job? = null
    private var statusUpdateJob: Job? = null
    private var actionResultJob: Job? = null
    // An action the server still lists while it runs is not dispatched again.
    private val inFlightTracker = PendingActionInFlightTracker()
    private val defaultRefreshDeviceInterval = 10_000L
    private val defaultStatusInterval = 30_000L
    /**
     * Written by the polling loop on Dispatchers.IO and read by the status loop on another thread,
     * so writes must be visible across threads.
     */
    @Volatile
    private var statusIntervalMs = defaultStatusInterval

    override fun clearDevice() {
        deviceRepository.clearDevice()
    }

    override fun startScreenPlay(){
        logInfo("startScreenPlay")
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.startScreenPlay()
        }
    }

    override fun stopScreenPlay(){
        logInfo("stopScreenPlay")
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.stopScreenPlay()
        }
    }

    override fun sendDeviceUpdate() {
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.sendRegisterOrUpdateIfRequired()
        }
    }

    override fun sendDeviceLogin() {
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.sendDeviceLogin()
        }
    }

    override fun sendDeviceStatus() {
        CoroutineScope(singleThreadDispatcher).launch {
            deviceRepository.sendDeviceStatusAsync()
        }
    }

    /**
     * Cancelling first keeps a single status loop alive. Status is sent at once, then each wait
     * reads statusIntervalMs again, so a changed interval applies after the current wait ends.
     */
    override fun startStatusUpdates() {
        CoroutineScope(singleThreadDispatcher).launch {
            statusUpdateJob?.cancel()
            statusUpdateJob = CoroutineScope(singleThreadDispatcher).launch {
                while (isActive) {
                    deviceRepository.sendDeviceStatusAsync()
                    delay(statusIntervalMs)
                }
            }
        }
    }

    override fun stopStatusUpdates() {
        CoroutineScope(singleThreadDispatcher).launch {
            statusUpdateJob?.cancel()
            statusUpdateJob = null
        }
    }

    /**
     * Also stops result collection and clears the tracker, so actions the server still lists can
     * be dispatched again after a restart. The job fields keep their cancelled jobs.
     */
    override fun stopScreenKeyPulling(){
        CoroutineScope(singleThreadDispatcher).launch {
            logInfo("stopScreenKeyPulling pullingScreenJob: $pullingScreenJob")
            pullingScreenJob?.cancel()
            actionResultJob?.cancel()
            inFlightTracker.clear()
        }
    }

    override fun startScreenKeyPulling(screenChangeCallback: IScreenChangeCallback)
    {
        // The stop is queued on the same single-threaded dispatcher before the start below.
        stopScreenKeyPulling()
        logInfo("startScreenKeyPulling")
        CoroutineScope(singleThreadDispatcher).launch {
            observeActionResults()
            // the polling loop runs on the IO dispatcher
            pullingScreenJob = CoroutineScope(Dispatchers.IO).launch {
                delay(getRandomStartDelay())
                var delayTime: Long = 0L
                while (isActive) {
                    deviceRepository.sendPlayOnDevice()
                    val device = deviceRepository.requestDevice(screenChangeCallback)
                    updateStatusInterval(device)
                    handlePendingActions(device)

                    // A null device or an interval of zero or less falls back to the default; for
                    // example 0 becomes 10_000 ms.
                    val refreshDeviceInterval = device?.deviceRefreshInterval
                        ?.takeIf { it > 0 }
                        ?: defaultRefreshDeviceInterval

                    // delayTime starts at 0, so the first round always logs the chosen value.
                    if(delayTime != refreshDeviceInterval) {
                        logTrace("delay is changed. New value: $refreshDeviceInterval")
                        delayTime = refreshDeviceInterval
                    }

                    delay(delayTime)
                }
            }
        }
    }

    private fun getRandomStartDelay(): Long {
        // Gives 0 to 59, so the start delay is 0 to 59_000 ms; for example 7 gives 7_000 ms.
        val delayNum = Random.nextLong(60)
        val delay = delayNum * 1000
        logTrace("Random start delay $delay")
        return delay
    }

    private fun updateStatusInterval(device: Device?) {
        val interval = device?.statusUpdateInterval
        // For example null or -5 gives 30_000 ms, and 15_000 is kept.
        statusIntervalMs = if (interval != null && interval > 0) {
            interval
        } else {
            defaultStatusInterval
        }
    }

    /**
     * With an unknown model nothing is marked in flight, so the same actions are tried again on
     * the next poll.
     */
    private fun handlePendingActions(device: Device?) {
        val dispatcher = deviceCommandDispatcher ?: return
        val deviceModel = deviceModelProvider?.deviceModel()
        val actions = device?.pendingActions.orEmpty()
        if (deviceModel == null) {
            if (actions.isNotEmpty()) {
                logWarning("Pending actions found but device model is unknown; skipping dispatch")
            }
            return
        }

        actions.forEach { pendingAction ->
            dispatchPendingAction(dispatcher, deviceModel, pendingAction)
        }
    }

    private fun observeActionResults() {
        val dispatcher = deviceCommandDispatcher
        // Only dispatchers that expose results are observed; otherwise in-flight entries are
        // released only by the clear in stopScreenKeyPulling.
        if (dispatcher !is DeviceCommandDispatcherWithResults) return

        actionResultJob?.cancel()
        actionResultJob = CoroutineScope(singleThreadDispatcher).launch {
            dispatcher.results.collect { result ->
                val actionId = result.pendingActionId
                val rawAction = result.rawAction
                if (actionId != null && rawAction != null) {
                    sendActionResultSafe(actionId, rawAction, result.result)
                } else {
                    logWarning("Received action result without id or raw action; skipping sendActionResult")
                }
                // Runs whether or not the send succeeded, so a failed report still frees the
                // action for another dispatch if the server keeps listing it.
                inFlightTracker.markCompleted(actionId)
            }
        }
    }

    /**
     * Catching here keeps one failed send from throwing out of collect, which would end the
     * collector and drop every later result.
     */
    private suspend fun sendActionResultSafe(actionId: String, rawAction: String, result: DeviceActionResult) {
        try {
            deviceRepository.sendActionResult(actionId, rawAction, result)
        } catch (t: Throwable) {
            logError("Failed to send action result for $rawAction ($actionId)", t)
        }
    }

    private fun dispatchPendingAction(
        dispatcher: DeviceCommandDispatcher,
        deviceModel: DeviceModel,
        pendingAction: MDMAction,
    ) {
        // An action that cannot be mapped returns before being marked in flight, so it is logged
        // again on every poll.
        val mappedAction: DeviceAction = PendingActionMapper.mapAction(pendingAction)
            ?: run {
                logWarning("Unknown pending action received: ${pendingAction.action}")
                return
            }

        // A false result means this id was already dispatched and has no result yet, so it is
        // skipped.
        if (!inFlightTracker.tryMarkInFlight(pendingAction.id)) return

        logInfo("Dispatching pending action '${pendingAction.action}' for model $deviceModel")
        dispatcher.dispatch(
            model = deviceModel,
            action = mappedAction,
            pendingActionId = pendingAction.id,
            rawAction = pendingAction.action,
        )
    }
}
