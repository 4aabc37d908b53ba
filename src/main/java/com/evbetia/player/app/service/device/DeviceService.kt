/*
 * Keeps this player registered with a device server and reports its state, using endpoint paths
 * appended to the device URL from the app context. The server-issued device id and the details it
 * was last sent are saved as JSON in a property store and reloaded at construction. Every outgoing
 * action first calls sendRegisterOrUpdateIfRequired, which registers when no id is stored and
 * otherwise sends an update only if the saved details differ from the current ones. A polling
 * coroutine periodically sends playOnDevice and status, fetches the device record, and applies
 * screen-key and name changes from it. The persisted playOnDeviceSent flag gates whether screen
 * keys from the server are acted on.
 */
package com.evbetia.player.app.service.device

import com.google.gson.Gson
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.IPlayerInfo
import com.evbetia.player.app.service.content.ScreenEntity
import com.evbetia.player.app.service.content.SelectedScreenService
import com.evbetia.player.app.service.user.User
import com.evbetia.player.app.status.PlayerStatus
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInformation
import com.evbetia.player.model.device.DeviceStatus
import com.evbetia.player.model.device.OsInfo
import com.evbetia.player.model.device.PlayerInfo
import com.evbetia.player.model.device.Screen
import com.evbetia.player.model.retrofit.Api
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.inject

/**
 * Implements IDeviceService; its dependencies are injected through Koin, so the property store is
 * created from the injected app context when the instance is built.
 */
class DeviceService : Loggable(), IDeviceService {

    private val register: String = "/register"
    private val update: String = "/update"
    private val playOnDevice: String = "/playOnDevice"
    private val status: String = "/status"

    private val storedDeviceInfoKey = "stored_device_info"
    private val storageName = "device.properties"

    /**
     * Holds the single polling loop; startScreenKeyPulling cancels it before replacing it so two
     * loops never run at once.
     */
    private var pullingScreenJob: Job? = null
    private val gson = Gson()

    private val appContext: IAppContext by inject(IAppContext::class.java)
    private val api: Api by inject(Api::class.java)
    private val selectedScreenService: SelectedScreenService by inject(SelectedScreenService::class.java)

    private val devicePropertyStore = appContext.createPropertyStore(storageName)
    private var sendDeviceStatusJob: Job? = null
    /**
     * Last status the server accepted; it is set only after a successful send, so a failed send is
     * retried on the next call even if nothing changed.
     */
    private var previousDeviceStatus: DeviceStatus? = null

    /**
     * Reads true when the key was never written, so handleScreenKey acts on server keys until
     * startScreenPlay resets the flag to false.
     */
    private var playOnDeviceSent: Boolean
        get() = devicePropertyStore.getBoolean("play_on_device_sent", true)
        set(value) {
            devicePropertyStore.putBoolean("play_on_device_sent", value)
        }

    /**
     * Used only to log when the fetched device record differs from the previous fetch.
     */
    private var previousDevice: Device? = null

    private val defaultRefreshDeviceInterval = 10000L

    /**
     * Must stay below the store, key and gson declarations, because property initializers run in
     * order and getStoredDeviceInformation needs all three.
     */
    private var storedDeviceInformation: DeviceInformation? = getStoredDeviceInformation()

    private suspend fun sendRegisterOrUpdateIfRequired() {
        // A null in-memory id means never registered or cleared, so registration is attempted
        // instead of an update.
        if (storedDeviceInformation?.deviceId == null) {
            registerDevice()
        } else {
            // Re-reads the persisted JSON rather than the in-memory copy, so the comparison is
            // against what was actually saved.
            val storedDeviceInfo: DeviceInformation? = getStoredDeviceInformation()
            val currentDeviceInfo: DeviceInformation =
                    getCurrentDeviceInfo(storedDeviceInformation?.deviceId)

            // A null stored value counts as out of date, so an update is sent; equal values skip
            // the network call.
            if (!isDeviceInfoUpToDate(
                            storedDeviceInfo = storedDeviceInfo,
                            currentDeviceInformation = currentDeviceInfo
                    )
            ) {
                sendUpdateDeviceAsync()
            }
        }
    }

    /**
     * Removing both the persisted and the in-memory copy makes the next
     * sendRegisterOrUpdateIfRequired register anew.
     */
    override fun clearDevice() {
        devicePropertyStore.remove(storedDeviceInfoKey)
        storedDeviceInformation = null
    }

    override fun startScreenPlay() {
        CoroutineScope(Dispatchers.IO).launch {
            logTrace("startScreenPlay")
            // Reset before sending so screen keys are ignored until the server has confirmed
            // playOnDevice for the current screen.
            playOnDeviceSent = false
            sendRegisterOrUpdateIfRequired()
            sendPlayOnDevice()
        }
    }

    private suspend fun sendPlayOnDevice() {
        // Makes repeated calls from the polling loop cheap: once confirmed, nothing is resent
        // until startScreenPlay clears the flag.
        if (playOnDeviceSent) {
            return
        }

        val url = appContext.getDeviceEndpointUrl(playOnDevice)
        val screenKey: String? = appContext.playbackScreenKey
        logTrace("playOnDevice. url:  $url deviceId: ${storedDeviceInformation?.deviceId} screenKey: $screenKey")

        try {
            val deviceInfo = api.playOnDevice(url, storedDeviceInformation?.deviceId, screenKey)
            // Set only after the call returns; on an exception the flag stays false and the next
            // poll tries again.
            playOnDeviceSent = true
            logTrace("playOnDevice response: $deviceInfo")
        }
        catch (e: Exception) {
            logError("Can not send playOnDevice", e)
        }
    }

    override fun sendDeviceUpdate() {
        CoroutineScope(Dispatchers.IO).launch { sendRegisterOrUpdateIfRequired() }
    }

    override fun sendDeviceStatus() {
        // Captures the previous job before replacing it so the new job can wait for it, keeping
        // status sends in call order.
        val runningJob = sendDeviceStatusJob
        sendDeviceStatusJob = CoroutineScope(Dispatchers.IO).launch {
            runningJob?.join()
            sendDeviceStatusIfChangedAsync()
        }
    }

    internal suspend fun sendDeviceStatusIfChangedAsync() {
        // Ensures the device id exists or is current before it is put into the status.
        sendRegisterOrUpdateIfRequired()
        val playerStatus: PlayerStatus = appContext.playerStatus

        val deviceStatus = DeviceStatus(
                deviceId = storedDeviceInformation?.deviceId,
                downloadStatus = gson.toJson(playerStatus.downloadStatus.statusMap),
                hdmiState = playerStatus.hdmiStatus.statusMap["hdmiState"]?.toString(),
                playState = playerStatus.playState.name,
                playlistKey = playerStatus.playlistKey,
                creativeKey = playerStatus.creativeKey
        )

        // Relies on DeviceStatus equality; a status identical to the last accepted one is not
        // sent.
        if (deviceStatus != previousDeviceStatus) {
            sendDeviceStatus(deviceStatus)
        }
    }

    private suspend fun sendDeviceStatus(deviceStatus: DeviceStatus) {
        val url = appContext.getDeviceEndpointUrl(status)
        val message = "sending device status. url: $url deviceStatus: ${gson.toJson(deviceStatus)}"
        logDebug(message)
        try {
            val response: DeviceStatus = api.sendDeviceStatus(url, deviceStatus)
            logDebug("deviceStatus response : ${gson.toJson(response)}")
            previousDeviceStatus = deviceStatus
        }
        catch (e: Exception) {
            logError("Error sending device status", e)
        }
    }

    private suspend fun sendUpdateDeviceAsync() {
        val deviceInfo: DeviceInfo = getDeviceInfo()

        val url = appContext.getDeviceEndpointUrl(update)
        logTrace("updating device. url:  $url deviceInfo: ${gson.toJson(deviceInfo)}")

        try {
            val device = api.updateDevice(url, deviceInfo)
            logTrace("device updated: $device")
            // The id returned by the server is saved together with the current details, so the
            // next comparison sees them as up to date.
            saveDeviceInformation(deviceId = device.id)
        }
        catch (e: Exception) {
            logError("Error during updating device", e)
        }
    }

    override fun stopScreenKeyPulling() {
        logTrace("stopScreenKeyPulling")
        pullingScreenJob?.cancel()
    }

    override fun startScreenKeyPulling(screenChangeCallback: IScreenChangeCallback) {
        stopScreenKeyPulling()
        logTrace("startScreenKeyPulling")

        // Runs on the main dispatcher; the first poll waits a random delay, then sends
        // playOnDevice and status before the first device fetch.
        pullingScreenJob = CoroutineScope(Dispatchers.Main).launch {
            delay(getRandomStartDelay())

            // Starts at 0 so the first computed interval always differs and is logged.
            var refreshDelay = 0L

            sendPlayOnDevice()
            sendDeviceStatusIfChangedAsync()

            var device: Device? = requestDevice(screenChangeCallback)

            while (true) {
                // Falls back to 10000 ms when the device is null (not registered or the fetch
                // failed) or its interval is 0 or negative; an interval of 30000 is used as is.
                // The elvis default means the value is never null.
                val newDelay: Long? =
                    device?.deviceRefreshInterval?.takeIf { it > 0 } ?: defaultRefreshDeviceInterval

                if (refreshDelay != newDelay) {
                    logTrace("delay is changed. New value: $newDelay")
                    refreshDelay = newDelay!!
                }
                delay(refreshDelay)


                sendPlayOnDevice()
                sendDeviceStatusIfChangedAsync()

                device = requestDevice(screenChangeCallback)
            }
        }
    }

    private fun getRandomStartDelay(): Long {
        // delay from 0 to 60 seconds in milliseconds
        val randomDelay = Random.nextLong(60)*1000
        logTrace("Random start delay $randomDelay")
        return randomDelay
    }

    private suspend fun registerDevice() {
        val deviceInfo: DeviceInfo = getDeviceInfo()

        val url = appContext.getDeviceEndpointUrl(register)

        logTrace("registering device. url: $url deviceInfo: ${gson.toJson(deviceInfo)}")

        try {
            val device = api.registerDevice(url, deviceInfo)
            logTrace("device registered: $device")
            // If registration throws, no id is saved, so the next call to
            // sendRegisterOrUpdateIfRequired tries to register again.
            saveDeviceInformation(deviceId = device.id)
        }
        catch (e: Exception) {
            logError("Error during registering device", e)
        }
    }

    private fun isDeviceInfoUpToDate(
        storedDeviceInfo: DeviceInformation?,
        currentDeviceInformation: DeviceInformation
    ): Boolean {
        return storedDeviceInfo != null && (storedDeviceInfo == currentDeviceInformation)
    }

    /**
     * Builds the register/update payload, mapping player id to serialNumber, player name to
     * deviceName, brand to manufacturer and login name to userName; the current playback screen
     * key is included.
     */
    private fun getDeviceInfo(): DeviceInfo {
        val playerInfo: IPlayerInfo = appContext.playerInfo
        val user: User? = appContext.userService.user
        val deviceId: String? = storedDeviceInformation?.deviceId
        val playerId: String = playerInfo.playerId
        val playerName: String = playerInfo.playerName
        val playerBrand: String = playerInfo.playerBrand
        val loginName: String? = user?.loginName
        val companyKey: String? = user?.companyKey

        val addressInfo: String = playerInfo.getAddressInfo()

        val playerInfoModel =
            PlayerInfo(
                playerVersion = playerInfo.getPlayerVersion(),
                playerType = playerInfo.getPlayerType()
            )

        val osInfo =
            OsInfo(
                name = playerInfo.getOsName(),
                version = playerInfo.getOsVersion()
            )
        val screen = Screen(appContext.playbackScreenKey)

        return DeviceInfo(
            deviceId = deviceId,
            serialNumber = playerId,
            deviceName = playerName,
            manufacturer = playerBrand,
            userName = loginName,
            addressInfo = addressInfo,
            osInfo = osInfo,
            playerInfo = playerInfoModel,
            companyKey = companyKey,
            screen = screen
        )
    }

    /**
     * Returns null instead of throwing, both when no id is stored and on any error, so the polling
     * loop keeps running with the default interval.
     */
    private suspend fun requestDevice(screenChangeCallback: IScreenChangeCallback): Device? {
        try {
            val deviceId = storedDeviceInformation?.deviceId
            if (deviceId == null || deviceId.isEmpty()) {
                logWarning("Skipping requesting device. DeviceId is null")
                return null
            }

            val device: Device = getDevice()

            // Screen handling runs before the name check; a throw in either drops the fetched
            // device and yields null.
            handleScreenKey(device, screenChangeCallback)

            saveDeviceNameIfChanged(device)

            return device
        }
        catch (e: Exception) {
            logError("error during requesting deviceScreen", e)
            return null
        }
    }

    private suspend fun getDevice(): Device {
        // An empty path fetches the device record from the base device URL.
        val url = appContext.getDeviceEndpointUrl("")

        var device = api.getDevice(url, storedDeviceInformation?.deviceId)

        // A record with both name and enabled null is treated as unknown to the server: local data
        // is cleared, the device re-registers and the record is fetched once more, without further
        // retry.
        if (device.deviceName == null && device.enabled == null) {
            // device is not registered
            logError("device: $device Missing fields. Clearing device and sending register")
            clearDevice()
            sendRegisterOrUpdateIfRequired()
            logWarning("requesting device once again")
            device = api.getDevice(url, storedDeviceInformation?.deviceId)
            logTrace("device response: $device")
        }

        if (device != previousDevice) {
            previousDevice = device
            logTrace("received updated device: $device")
        }

        return device
    }

    private fun saveDeviceNameIfChanged(device: Device) {
        // Only an explicit false skips the rename; a null or true enabled value lets the server
        // name be applied.
        if (device.enabled != null) {
            if (device.enabled == false) return
        }

        val deviceName = device.deviceName
        // The name is copied both into the in-memory player info and into the shared store.
        if (deviceName != appContext.playerInfo.playerName) {
            appContext.playerInfo.playerName = deviceName
            // TODO: consider to store the whole IPlayerInfo instance to sharedStorage
            appContext.sharedStore.playerName = deviceName
        }
    }

    private fun handleScreenKey(device: Device, screenChangeCallback: IScreenChangeCallback) {
        // Server screen keys are applied only after playOnDevice was confirmed, so a key sent
        // before then cannot override the screen being started.
        if (playOnDeviceSent) {
            val screenKey: String? = device.screenKey
            if (appContext.playbackScreenKey != screenKey) {
                logDebug("received new screen key: $screenKey")
                // The new key is stored before the callbacks run, whether it is empty or not.
                appContext.sharedStore.screenKey = screenKey

                // A null or empty key clears the selected screen and reports an empty screen;
                // otherwise onScreenChanged is called first and the selected screen is saved
                // afterwards.
                if (screenKey.isNullOrEmpty()) {
                    selectedScreenService.saveSelectedScreen(selectedScreen = null)
                    screenChangeCallback.onEmptyScreenReceived()
                } else {
                    screenChangeCallback.onScreenChanged()
                    val entity = ScreenEntity().apply {
                        name = device.screenName
                        key = device.screenKey
                    }

                    selectedScreenService.saveSelectedScreen(selectedScreen = entity)
                }
            }
        }
        else   {
            logDebug("handleScreenKey ignored as playOnDevice was not send")
        }
    }

    /**
     * Keeps the property store and the in-memory field in step; both are written with the same
     * value.
     */
    private fun saveDeviceInformation(deviceId: String?) {

        val information = getCurrentDeviceInfo(deviceId)

        devicePropertyStore.putString(storedDeviceInfoKey, gson.toJson(information))
        storedDeviceInformation = information
    }

    /**
     * Collects the fields whose change triggers an update: app and OS version, company key, login
     * name and player name, plus the given id.
     */
    private fun getCurrentDeviceInfo(deviceId: String?): DeviceInformation {
        val playerInfo: IPlayerInfo = appContext.playerInfo
        val user: User? = appContext.userService.user

        val playerAppVersion: String? = playerInfo.getPlayerVersion()
        val deviceFirmwareVersion: String? = playerInfo.getOsVersion()
        val companyKey: String? = user?.companyKey
        val userName: String? = user?.loginName
        val deviceName: String? = playerInfo.getPlayerName()

        return DeviceInformation(
            deviceId = deviceId,
            playerAppVersion = playerAppVersion,
            deviceFirmwareVersion = deviceFirmwareVersion,
            companyKey = companyKey,
            userName = userName,
            deviceName = deviceName
        )
    }

    private fun getStoredDeviceInformation(): DeviceInformation? {
        val storedDeviceInfoString = devicePropertyStore.getString(storedDeviceInfoKey)

        logTrace("storedDeviceInfo: $storedDeviceInfoString")

        // A missing or blank entry yields null, which makes sendRegisterOrUpdateIfRequired
        // register the device.
        return if (storedDeviceInfoString.isNullOrBlank()) {
            null
        } else {
            gson.fromJson(storedDeviceInfoString, DeviceInformation::class.java)
        }
    }
}
