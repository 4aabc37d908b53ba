package com.evbetia.player.app.serialevents

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Xml
import org.xmlpull.v1.XmlSerializer
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a USB device default in the format of the system's usb_device_manager.xml, so that the
 * file can be copied over the system one (as root) to grant this app the device permanently.
 */
object PermissionUtil {

    const val SETTINGS_FILE_NAME = "usb_device_manager.xml"

    class DeviceFilter(device: UsbDevice) {
        val vendorId: Int = device.vendorId
        val productId: Int = device.productId
        val deviceClass: Int = device.deviceClass
        val deviceSubclass: Int = device.deviceSubclass
        val deviceProtocol: Int = device.deviceProtocol
        val manufacturerName: String? = device.manufacturerName
        val productName: String? = device.productName
        val serialNumber: String? = try {
            device.serialNumber
        } catch (e: SecurityException) {
            null
        }

        fun write(serializer: XmlSerializer) {
            serializer.startTag(null, "usb-device")
            serializer.attribute(null, "vendor-id", vendorId.toString())
            serializer.attribute(null, "product-id", productId.toString())
            serializer.attribute(null, "class", deviceClass.toString())
            serializer.attribute(null, "subclass", deviceSubclass.toString())
            serializer.attribute(null, "protocol", deviceProtocol.toString())
            manufacturerName?.let { serializer.attribute(null, "manufacturer-name", it) }
            productName?.let { serializer.attribute(null, "product-name", it) }
            serialNumber?.let { serializer.attribute(null, "serial-number", it) }
            serializer.endTag(null, "usb-device")
        }
    }

    /**
     * Writes the settings with this app as the default for the device into the app's external
     * files folder and returns the file.
     */
    @JvmStatic
    fun writeSettingsLocked(context: Context, deviceFilter: DeviceFilter): File {
        val file = File(context.getExternalFilesDir(null), SETTINGS_FILE_NAME)
        FileOutputStream(file).use { out ->
            val serializer = Xml.newSerializer()
            serializer.setOutput(out, "utf-8")
            serializer.startDocument(null, true)
            serializer.startTag(null, "settings")
            serializer.startTag(null, "preference")
            serializer.attribute(null, "package", context.packageName)
            deviceFilter.write(serializer)
            serializer.endTag(null, "preference")
            serializer.endTag(null, "settings")
            serializer.endDocument()
        }
        return file
    }
}
