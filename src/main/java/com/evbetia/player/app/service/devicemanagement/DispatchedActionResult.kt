/*
 * Pairs an action's result with the nullable pendingActionId and rawAction matching the dispatch
 * parameters.
 */
package com.evbetia.player.app.service.devicemanagement

data class DispatchedActionResult(
    val pendingActionId: String?,
    val rawAction: String?,
    val action: DeviceAction,
    val result: DeviceActionResult,
)
