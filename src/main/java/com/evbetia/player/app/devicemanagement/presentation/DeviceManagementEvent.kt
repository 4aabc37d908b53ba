package com.evbetia.player.app.devicemanagement.presentation

/**
 * Represents one-off device management events.
 */
sealed interface DeviceManagementEvent {
    /**
     * Carries text to show once, not state to keep.
     */
    data class ShowMessage(val message: String) : DeviceManagementEvent
}
