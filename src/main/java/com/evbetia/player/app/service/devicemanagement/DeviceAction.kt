/*
 * Lists the device operations that commands and results refer to.
 */
package com.evbetia.player.app.service.devicemanagement

enum class DeviceAction {
    RESTART_DEVICE,
    CLEAR_APP_CACHE,
    GET_SCREEN_CAPTURE,
    MUTE_DEVICE,
    UNMUTE_DEVICE,
    GET_VOLUME_LEVEL,
}
