/*
 * Sends an action for a model; pendingActionId and rawAction default to null.
 */
package com.evbetia.player.app.service.devicemanagement

interface DeviceCommandDispatcher {
    fun dispatch(
        model: DeviceModel,
        action: DeviceAction,
        pendingActionId: String? = null,
        rawAction: String? = null,
    )
}
