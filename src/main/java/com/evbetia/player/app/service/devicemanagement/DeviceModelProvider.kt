package com.evbetia.player.app.service.devicemanagement

/**
 * Callers must handle null before building a DeviceCommand, whose model is non-null.
 */
interface DeviceModelProvider {
    /**
     * Returns the current device model or null if it is unknown.
     */
    fun deviceModel(): DeviceModel?
}
