package com.evbetia.player.app.devicemanagement.presentation

import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult

/**
 * Represents the outcome of a device management command execution.
 */
data class DeviceCommandResult(
    val pendingActionId: String?,
    val rawAction: String?,
    val action: DeviceAction,
    val result: DeviceActionResult
)
