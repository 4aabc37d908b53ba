/*
 * Local device state used by the device repository: the stored record and its id, a play-on-device
 * flag, and the selected screen.
 */
package com.evbetia.player.app.service.device

import com.evbetia.player.app.service.content.ScreenEntity
import com.evbetia.player.model.device.StoredDeviceInformation

interface IDeviceLocalStorage {

    fun saveSelectedScreen(screenEntity: ScreenEntity?)

    fun saveDeviceInformation(deviceId: String?)
    /**
     * Builds a record from the current app state without storing it. Callers compare it with the
     * stored record.
     */
    fun getCurrentDeviceInfo(deviceId: String?): StoredDeviceInformation

    fun clearDevice()

    fun getStoredDeviceInformation(): StoredDeviceInformation?

    fun getStoredDeviceId(): String?

    fun getPlayOnDeviceSent(): Boolean
    fun setPlayOnDeviceSent(value: Boolean)

}
