/*
 * Runs device commands received from the server on an injected IO dispatcher and turns their
 * outcomes into user-facing messages and per-command results. onServerCommandReceived builds a
 * DeviceCommand and awaits DeviceManagementHelper.execute. It maps the returned Result into a
 * DeviceActionResult, posts any message to events, then publishes a DeviceCommandResult to
 * actionResults. Both flows are hot and have no replay, so a collector only sees items emitted
 * after it subscribes.
 */
package com.evbetia.player.app.devicemanagement.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.devicemanagement.domain.ScreenCapturePayload
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionError
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceCommand
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.ScreenCaptureResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

@HiltViewModel
class DeviceManagementViewModel @Inject constructor(
    private val deviceManagementHelper: DeviceManagementHelper,
    private val logger: ILogger,
    @Named("device_management_io")
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Replay is zero, so with no collector tryEmit succeeds and the item is dropped. With
     * collectors, up to eight undelivered items are buffered before tryEmit returns false.
     */
    private val _events = MutableSharedFlow<DeviceManagementEvent>(
        extraBufferCapacity = EVENT_BUFFER_CAPACITY
    )
    val events: SharedFlow<DeviceManagementEvent> = _events.asSharedFlow()

    private val _actionResults = MutableSharedFlow<DeviceCommandResult>(
        extraBufferCapacity = EVENT_BUFFER_CAPACITY
    )
    val actionResults: SharedFlow<DeviceCommandResult> = _actionResults.asSharedFlow()

    /**
     * pendingActionId and rawAction are not used to run the command; they are only copied into the
     * emitted DeviceCommandResult so a collector can match it to the server request.
     */
    fun onServerCommandReceived(
        model: DeviceModel,
        action: DeviceAction,
        pendingActionId: String? = null,
        rawAction: String? = null,
    ) {
        val command = DeviceCommand(model = model, action = action)
        // The work belongs to viewModelScope, so clearing the ViewModel cancels an in-flight
        // command, and it then yields neither a message nor a result.
        viewModelScope.launch(ioDispatcher) {
            val result = deviceManagementHelper.execute(command)
            val actionResult = mapResult(action, result)
            // The message event is emitted before the action result for the same command.
            handleResult(action, actionResult)
            emitActionResult(
                DeviceCommandResult(
                    pendingActionId = pendingActionId,
                    rawAction = rawAction,
                    action = action,
                    result = actionResult,
                )
            )
        }
    }

    /**
     * Any exception becomes an Error classified by its type. On success, only GET_SCREEN_CAPTURE
     * gets its payload checked; every other action wraps the raw value, which may be null.
     */
    private fun mapResult(
        action: DeviceAction,
        result: Result<Any?>,
    ): DeviceActionResult {
        val exception = result.exceptionOrNull()
        return if (exception == null) {
            when (action) {
                DeviceAction.GET_SCREEN_CAPTURE -> mapCaptureSuccess(result.getOrNull())
                else -> DeviceActionResult.Success(result.getOrNull())
            }
        } else {
            DeviceActionResult.Error(exception.toDeviceActionError())
        }
    }

    private fun mapCaptureSuccess(payload: Any?): DeviceActionResult {
        // A successful call that returns anything other than a ScreenCapturePayload, including
        // null, is reported as a System error instead of a success.
        val capture = payload as? ScreenCapturePayload
            ?: return DeviceActionResult.Error(
                DeviceActionError.System(IllegalStateException("Invalid capture payload"))
            )
        // A null savedPath becomes an empty string. The timestamp marks when the result was mapped,
        // not when the capture was taken.
        val data = ScreenCaptureResult(
            outputPath = capture.savedPath ?: "",
            mimeType = MIME_TYPE_PNG,
            capturedAtMillis = System.currentTimeMillis(),
        )
        return DeviceActionResult.Success(data)
    }

    private fun handleResult(
        action: DeviceAction,
        result: DeviceActionResult,
    ) {
        // Among successes, only CLEAR_APP_CACHE produces a message; all other successful actions
        // stay silent here.
        when (result) {
            is DeviceActionResult.Success<*> -> {
                if (action == DeviceAction.CLEAR_APP_CACHE) {
                    emitEvent(DeviceManagementEvent.ShowMessage(MESSAGE_CACHE_CLEARED))
                }
            }

            is DeviceActionResult.Error -> {
                logger.warn(
                    this@DeviceManagementViewModel,
                    "Device action failed: ${result.cause}",
                )
                emitEvent(DeviceManagementEvent.ShowMessage(messageFor(result.cause)))
            }

            is DeviceActionResult.RequirePermission -> {
                emitEvent(
                    DeviceManagementEvent.ShowMessage(
                        result.request.description.ifBlank { MESSAGE_PERMISSION_REQUIRED }
                    )
                )
            }
        }
    }

    private fun emitEvent(event: DeviceManagementEvent) {
        // tryEmit fails only when collectors exist and the buffer is full. The fallback coroutine
        // suspends until space frees up, so an item sent this way can arrive after items emitted
        // later.
        if (!_events.tryEmit(event)) {
            viewModelScope.launch(ioDispatcher) { _events.emit(event) }
        }
    }

    private fun emitActionResult(result: DeviceCommandResult) {
        if (!_actionResults.tryEmit(result)) {
            viewModelScope.launch(ioDispatcher) { _actionResults.emit(result) }
        }
    }

    /**
     * A System error shows its throwable's message. For example, the invalid-capture error shows
     * "Invalid capture payload", and a throwable with a null message shows "Operation failed".
     */
    private fun messageFor(error: DeviceActionError): String = when (error) {
        DeviceActionError.NotSupported -> MESSAGE_NOT_SUPPORTED
        DeviceActionError.PermissionDenied -> MESSAGE_PERMISSION_DENIED
        is DeviceActionError.System -> error.throwable.message ?: MESSAGE_GENERIC_FAILURE
    }

    /**
     * UnsupportedOperationException and SecurityException get dedicated categories; every other
     * throwable is kept inside System so its message can be shown.
     */
    private fun Throwable.toDeviceActionError(): DeviceActionError = when (this) {
        is UnsupportedOperationException -> DeviceActionError.NotSupported
        is SecurityException -> DeviceActionError.PermissionDenied
        else -> DeviceActionError.System(this)
    }

    companion object {
        private const val EVENT_BUFFER_CAPACITY = 8
        private const val MESSAGE_CACHE_CLEARED = "App cache cleared"
        private const val MESSAGE_NOT_SUPPORTED = "Operation not supported"
        private const val MESSAGE_PERMISSION_DENIED = "Permission denied"
        private const val MESSAGE_PERMISSION_REQUIRED = "Permission required"
        private const val MESSAGE_GENERIC_FAILURE = "Operation failed"
        private const val MIME_TYPE_PNG = "image/png"
    }
}
