/*
 * Maps the Build manufacturer, brand and model strings to a DeviceModel by case-insensitive
 * substring matching, and returns null when no pattern matches.
 */
package com.evbetia.player.app.devicemanagement.data

import android.os.Build

import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider

import java.util.Locale

class BuildDeviceModelProvider : DeviceModelProvider {

    override fun deviceModel(): DeviceModel? {
        // Lowercasing with Locale.US keeps the matching independent of the device's default
        // locale.
        val searches = sequenceOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL)
            .filterNotNull()
            .map { it.lowercase(Locale.US) }
            .toList()
        // Branches are checked in order and the first match wins. For example, a device with
        // manufacturer "Amazon" and a model containing "tcl" yields AMAZON.
        return when {
            searches.any { it.contains("amazon") || it.contains("aft") } -> DeviceModel.AMAZON
            // Several patterns share a result: rockchip and minix both give MINIX, and realtek and
            // droidlogic both give GENIATECH.
            searches.any { it.contains("rockchip") } -> DeviceModel.MINIX
            searches.any { it.contains("minix") } -> DeviceModel.MINIX
            searches.any { it.contains("sony") } -> DeviceModel.SONY
            searches.any { it.contains("philips") } -> DeviceModel.PHILIPS
            searches.any { it.contains("qbic") } -> DeviceModel.QBIC
            searches.any { it.contains("tcl") } -> DeviceModel.TCL
            searches.any { it.contains("realtek") } -> DeviceModel.GENIATECH
            searches.any { it.contains("droidlogic") } -> DeviceModel.GENIATECH
            else -> null
        }
    }
}
