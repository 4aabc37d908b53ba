/*
 * Translates a pending action's text into a DeviceAction, matching case-insensitively and
 * returning null for unknown or missing text.
 */
package com.evbetia.player.app.service.devicemanagement

import com.evbetia.player.model.device.MDMAction

object PendingActionMapper {
    /**
     * Example: "MUTE" lowercases to "mute", giving MUTE_DEVICE; GET_VOLUME_LEVEL has no mapping
     * here.
     */
    fun mapAction(pendingAction: MDMAction): DeviceAction? =
        when (pendingAction.action?.lowercase()) {
            "get_screen_capture" -> DeviceAction.GET_SCREEN_CAPTURE
            "mute" -> DeviceAction.MUTE_DEVICE
            "unmute" -> DeviceAction.UNMUTE_DEVICE
            "clear_cache" -> DeviceAction.CLEAR_APP_CACHE
            "restart" -> DeviceAction.RESTART_DEVICE
            else -> null
        }
}
