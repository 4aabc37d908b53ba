/*
 * Source of the OS name, OS version and device model strings for events.
 */
package com.evbetia.player.app.analytics

interface DeviceInfoProvider {
    fun getOsName(): String
    fun getOsVersion(): String
    fun getDeviceModel(): String
}
