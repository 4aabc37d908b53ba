/*
 * Holds the qualifier name binding the device management IO dispatcher.
 */
package com.evbetia.player.app.devicemanagement.data

object DeviceManagementDispatchers {
    const val IO = "device_management_io"
}
