/*
 * Reads OS version and model from android.os.Build, falling back to Unknown when null.
 */
package com.evbetia.player.app.analytics

import android.os.Build

class AndroidDeviceInfoProvider : DeviceInfoProvider {
    override fun getOsName(): String = "Android"
    override fun getOsVersion(): String = Build.VERSION.RELEASE ?: "Unknown"
    override fun getDeviceModel(): String = Build.MODEL ?: "Unknown"
}
