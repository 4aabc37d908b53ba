/*
 * Persists the device's record as JSON in its own property store, along with a play-on-device
 * flag, and keeps the last saved record in memory. saveDeviceInformation builds the current record
 * from player and user info and writes it only when it differs from the one on disk. clearDevice
 * drops the record, and the getters read the cache rather than the store. Screen selection is
 * passed on to SelectedScreenService.
 */
package com.evbetia.player.app.service.device

import com.google.gson.Gson
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.service.content.ScreenEntity
import com.evbetia.player.app.service.content.SelectedScreenService
import com.evbetia.player.app.store.IPropertyStore
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.StoredDeviceInformation

class DeviceLocalStorage(
    private val appContext: IAppContext,
    private val selectedScreenService: SelectedScreenService
) : Loggable(), IDeviceLocalStorage {



    private val gson = Gson()

    private val storageName = "device.properties"
    private val storedDeviceInfoKey = "stored_device_info"

    private val devicePropertyStore: IPropertyStore

    init {
        // The store must exist before cachedDeviceInformation is initialized below. Kotlin runs
        // initializers and init blocks in declaration order, so moving this block after that
        // property would read an uninitialized store.
        devicePropertyStore = appContext.createPropertyStore(storageName)
    }

    /**
     * Defaults to true when the flag was never set, so a fresh store reports playOnDevice as
     * already sent.
     */
    override fun getPlayOnDeviceSent(): Boolean = devicePropertyStore.getBoolean("play_on_device_sent", true)

    override fun setPlayOnDeviceSent(value: Boolean) = devicePropertyStore.putBoolean("play_on_device_sent", value)

    private var cachedDeviceInformation = readDeviceInfoFromStorage()

    override fun saveSelectedScreen(screenEntity: ScreenEntity?) {
        selectedScreenService.saveSelectedScreen(screenEntity)
    }

    override fun saveDeviceInformation(deviceId: String?) {
        val newDeviceInfo = getCurrentDeviceInfo(deviceId)

        // The comparison is against the record on disk, not the cache, and uses
        // StoredDeviceInformation's equals.
        if (newDeviceInfo != readDeviceInfoFromStorage()) {
            logInfo("saveDeviceInformation: $newDeviceInfo")

            devicePropertyStore.putString(storedDeviceInfoKey, gson.toJson(newDeviceInfo))
            cachedDeviceInformation = newDeviceInfo
        }
    }

    override fun getCurrentDeviceInfo(deviceId: String?): StoredDeviceInformation {
        val playerInfo = appContext.playerInfo
        val user = appContext.userService.getUser()
        return StoredDeviceInformation(
            deviceId,
            playerInfo.getPlayerVersion(),
            playerInfo.getOsVersion(),
            user?.companyKey,
            user?.loginName,
            playerInfo.getPlayerName()
        )
    }

    override fun clearDevice() {
        devicePropertyStore.remove("screeenkey")
        devicePropertyStore.remove(storedDeviceInfoKey)

        // With the cache null, getStoredDeviceId returns null, and the repository then takes its
        // register path.
        cachedDeviceInformation = null
    }

    private fun readDeviceInfoFromStorage(): StoredDeviceInformation? {
        val storedDeviceInfo = devicePropertyStore.getString(storedDeviceInfoKey)
        logTrace("storedDeviceInfo: $storedDeviceInfo")

        // A null or blank string counts as having no stored record.
        if (storedDeviceInfo != null && !storedDeviceInfo.isBlank()) {
            return gson.fromJson(storedDeviceInfo, StoredDeviceInformation::class.java)
        } else {
            return null
        }
    }

    override fun getStoredDeviceInformation(): StoredDeviceInformation? = cachedDeviceInformation

    override fun getStoredDeviceId(): String? = cachedDeviceInformation?.deviceId

}
