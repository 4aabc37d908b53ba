package com.evbetia.player.model.device

/**
 * A pending device-management action as the devices server lists it in Device.pendingActions.
 */
data class MDMAction(
    var id: String? = null,
    var action: String? = null,
)
