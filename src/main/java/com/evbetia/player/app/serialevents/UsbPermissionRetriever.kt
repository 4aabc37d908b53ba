/*
 * Grants a USB device permission by writing a settings file for it and copying that file as root
 * over the USB device manager file for user 0. The copy is then given system ownership. reboot
 * also runs as root.
 */
package com.evbetia.player.app.serialevents

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log

class UsbPermissionRetriever(private val context: Context) {

    fun grantUSBPermission(usbDevice: UsbDevice) {
        Log.i("JDOE", "USB Manager reporting no permission to reader.")
        writeSettingsFile(PermissionUtil.DeviceFilter(usbDevice))
    }

    fun reboot() {
        RootUtil.executeAsRoot("reboot")
    }


    // writes the USB device settings and copies them into the system settings directory as root
    private fun writeSettingsFile(deviceFilter: PermissionUtil.DeviceFilter) {
        val settingsFile = PermissionUtil.writeSettingsLocked(context.applicationContext, deviceFilter)
        // The copy and the chown are two separate root commands, and the file takes system
        // ownership only after it is in place.
        RootUtil.executeAsRoot("cp ${settingsFile.absolutePath} /data/system/users/0/usb_device_manager.xml")
        RootUtil.executeAsRoot("chown system:system /data/system/users/0/usb_device_manager.xml")
    }
}
