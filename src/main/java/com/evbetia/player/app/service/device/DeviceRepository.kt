/*
 * Keeps the server's record of this device in step with local state and reports player activity to
 * device endpoints built by appContext from the path suffixes below.
 * sendRegisterOrUpdateIfRequired registers when no device id is stored; otherwise it sends an
 * update only when stored and current device information differ, and the status and screen-play
 * calls run it first. requestDevice polls the server's Device and applies its screen key and name
 * locally. Screen-key changes are ignored until playOnDevice has been sent, and startScreenPlay
 * resets that flag before sending it again. One Mutex serialises most reads and writes of storage
 * and appContext state.
 */
package com.evbetia.player.app.service.device

import com.google.gson.Gson
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.service.content.ScreenEntity
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceVolumeProvider
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.device.Device
import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInfoDto
import com.evbetia.player.model.device.DeviceStatus
import com.evbetia.player.model.device.MDMAction
import com.evbetia.player.model.device.OsInfo
import com.evbetia.player.model.device.PlayerInfo
import com.evbetia.player.model.device.Screen
import com.evbetia.player.model.device.StoredDeviceInformation
import com.evbetia.player.model.retrofit.Api
import com.evbetia.player.util.logResponseException
import com.evbetia.player.util.time.TimeProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Passes arguments by position, so their order must match the DeviceInfo constructor; a null
 * screenKey yields a null screen instead of an empty Screen.
 */
private fun DeviceInfoDto.toModel() =
    DeviceInfo(
        created,
        id,
        playerId,
        androidId,
        name,
        manufacture,
        brand,
        model,
        rooted,
        latitude,
        longitude,
        loginName,
        externalAddress,
        osInfo,
        playerInfo,
        accountKey,
        screen = screenKey?.let { Screen(it) }
    )

/**
 * When deviceVolumeProvider is null, or its call throws, status reports carry a null screenVolume.
 */
class DeviceRepository(
    private val appContext: IAppContext,
    private val deviceStorage: IDeviceLocalStorage,
    private val api: Api,
    private val deviceVolumeProvider: DeviceVolumeProvider? = null
) : Loggable(), IDeviceRepository {

    // Last Device returned by getDevice; it is compared only to decide whether to log a change,
    // and is read and written under mutex.
    private var previousDevice: Device? = null
    // Path suffixes are resolved by appContext.getDeviceEndpointUrl; getDevice passes an empty
    // suffix for the base endpoint.
    private val register = "/register"
    private val update = "/update"

    private val playOnDevice = "/playOnDevice"
    private val status = "/status"
    private val login = "/login"
    private val actionResult = "/actionResult"

    private val gson = Gson()
    // kotlinx Mutex is not reentrant, so code run inside withLock (getDeviceInfo, clearDevice)
    // must not try to lock it again.
    private val mutex = Mutex()  // guards access to device storage and repository state

    // Each storage read takes its own lock, so storage may change between them; the current info
    // is built from a fresh read of the stored id rather than from deviceId.
    override suspend fun sendRegisterOrUpdateIfRequired() {
        val deviceId = mutex.withLock {
            deviceStorage.getStoredDeviceId()
        }

        if (deviceId == null) {
            registerDevice()
            return
        }

        val storedDeviceInfo =
            mutex.withLock {
                deviceStorage.getStoredDeviceInformation()
            }
        val currentDeviceInfo =
            mutex.withLock {
                deviceStorage.getCurrentDeviceInfo(deviceStorage.getStoredDeviceId())
            }

        // A null stored record counts as out of date, so an update is sent.
        if (isDeviceInfoUpToDate(storedDeviceInfo, currentDeviceInfo)) {
            return
        }

        sendUpdateDeviceAsync()
    }

    // The sent flag is set only after a response arrives and maps, so a failed call leaves it
    // false and the next call retries; a null url fails at url!! inside the try and is logged like
    // a network error.
    override suspend fun sendPlayOnDevice() {
        if (deviceStorage.getPlayOnDeviceSent()) {
            return
        }
        val url = appContext.getDeviceEndpointUrl(playOnDevice)
        val playbackScreenKey = mutex.withLock {
            appContext.getPlaybackScreenKey()
        }

        logTrace("playOnDevice. url:  $url deviceId: ${deviceStorage.getStoredDeviceId()} screenKey: $playbackScreenKey")
        try {
            val response = api.playOnDevice(url!!, deviceStorage.getStoredDeviceId(), playbackScreenKey)

            val deviceInfo = response.toModel()

            mutex.withLock {
                deviceStorage.setPlayOnDeviceSent(true)
            }

            logTrace("playOnDevice response: $deviceInfo")
        } catch (ex: Exception) {
            logResponseException(ex, this, "Error during playOnDevice")
        }
    }

    override suspend fun sendStopPlayOnDevice() {
        // no request is sent for stopping playback
    }

    // Registration or update runs first so the status refers to a known device id.
    override suspend fun sendDeviceStatusAsync() {
        sendRegisterOrUpdateIfRequired()

        val playerStatus = mutex.withLock {
            appContext.getPlayerStatus()
        }

        val serverTimeMs = TimeProvider.serverCurrentTimeMillis()
        // Server time is used only when positive; for example, a server time of 0 falls back to
        // the local clock.
        val statusUpdateTimeMs = if (serverTimeMs > 0) serverTimeMs else TimeProvider.currentTimeMillis()
        val systemVolume = runCatching { deviceVolumeProvider?.currentVolume() }.getOrNull()

        val deviceStatus = mutex.withLock {
            val deviceInfo = deviceStorage.getStoredDeviceInformation()

            DeviceStatus(
                atlasDeviceId = deviceInfo?.deviceId,
                downloadStatus = gson.toJson(playerStatus.downloadStatus.statusMap),
                hdmi = playerStatus.hdmiStatus.statusMap["hdmiState"]?.toString(),
                screenVolume = systemVolume,
                statusUpdatetime = statusUpdateTimeMs.toString(),
                playState = playerStatus.playState.name,
                playlistKey = playerStatus.playlistKey,
                creativeKey = playerStatus.creativeKey
            )
        }

        sendDeviceStatus(deviceStatus)
    }

    // Skipped without a request when the device id or the user's company key is null or empty; a
    // non-success HTTP code is logged as a warning, not thrown.
    override suspend fun sendDeviceLogin() {
        val deviceId = mutex.withLock {
            deviceStorage.getStoredDeviceId()
        }

        if (deviceId == null || deviceId.isEmpty()) {
            logWarning("Skipping device login. DeviceId is null")
            return
        }

        val accountKey = appContext.getUserService().user?.companyKey

        if (accountKey.isNullOrEmpty()) {
            logWarning("Skipping device login. AccountKey is null")
            return
        }

        val url = appContext.getDeviceEndpointUrl(login)

        logTrace("device login. url: $url deviceId: $deviceId")

        try {
            val response = api.sendDeviceLogin(url!!, deviceId, accountKey)
            if (response.isSuccessful) {
                logTrace("device login response: ${response.code()}")
            } else {
                logWarning("device login failed. code: ${response.code()} message: ${response.message()}")
            }
        } catch (ex: Exception) {
            logResponseException(ex, this, "Error during device login")
        }
    }

    // Failures are logged and not rethrown, so sendDeviceStatusAsync completes even when the
    // request fails.
    private suspend fun sendDeviceStatus(deviceStatus: DeviceStatus) {
        val url = appContext.getDeviceEndpointUrl(status)

        logTrace("sending device status. url: $url deviceStatus: ${gson.toJson(deviceStatus)}")

        try {
            val responseBody = api.sendDeviceStatus(url!!, deviceStatus)
            logTrace("deviceStatus response : ${gson.toJson(responseBody)}")
        } catch (ex: Exception) {
            logResponseException(ex, this, "Error during sending device status")
            return
        }
    }

    private suspend fun sendActionResult(action: MDMAction, result: DeviceActionResult) {
        val url = appContext.getDeviceEndpointUrl(actionResult)

        logTrace("sending mdm action result. url: $url action: ${action.action}")

        try {
            // Both Error and RequirePermission are reported as "ERROR"; only Success gives
            // "SUCCESS".
            val status = when (result) {
                is DeviceActionResult.Success<*> -> "SUCCESS"
                is DeviceActionResult.Error -> "ERROR"
                is DeviceActionResult.RequirePermission -> "ERROR"
            }

            val responseBody = api.sendActionResult(
                url!!,
                action.action,
                action.id,
                status,
                deviceStorage.getStoredDeviceId()
            )
            logTrace("actionResult response : ${gson.toJson(responseBody)}")
        } catch (ex: Exception) {
            logResponseException(ex, this, "Error during sending action result")
            return
        }
    }

    // MDMAction takes the id first and the action name second, the reverse of this method's
    // parameter names.
    override suspend fun sendActionResult(actionId: String?, action: String?, result: DeviceActionResult) {
        val mdmAction = MDMAction(actionId, action)
        sendActionResult(mdmAction, result)
    }

    // Device info is built under the lock but sent outside it; only a successful response reaches
    // saveDeviceInformation, and any failure is logged twice and dropped.
    private suspend fun sendUpdateDeviceAsync() {
        val deviceInfo = mutex.withLock {
            getDeviceInfo()
        }

        val url = appContext.getDeviceEndpointUrl(update)

        logDebug("updating device. url:  $url deviceInfo: ${gson.toJson(deviceInfo)}")

        try {
            val responseDto = api.updateDevice(url!!, deviceInfo)
            logDebug("device updated: $responseDto")

            mutex.withLock {
                deviceStorage.saveDeviceInformation(responseDto.id)
            }
        } catch (ex: Exception) {
            logError("Error during updating device", ex)
            logResponseException(ex, this, "Error during updating device")
            return
        }
    }

    // Same flow as the update, against the register endpoint; the returned id is saved for later
    // calls.
    private suspend fun registerDevice() {
        val deviceInfo = mutex.withLock {
            getDeviceInfo()
        }

        val url = appContext.getDeviceEndpointUrl(register)

        logTrace("registering device. url: $url deviceInfo: ${gson.toJson(deviceInfo)}")

        try {
            val responseDto = api.registerDevice(url!!, deviceInfo)
            logTrace("device registered: $responseDto")

            mutex.withLock {
                deviceStorage.saveDeviceInformation(responseDto.id)
            }
        } catch (ex: Exception) {
            logResponseException(ex, this, "Error during registering device")
            return
        }
    }

    // True only when a stored record exists and equals the current one.
    private fun isDeviceInfoUpToDate(
        storedDeviceInformation: StoredDeviceInformation?,
        currentDeviceInformation: StoredDeviceInformation
    ): Boolean {
        return storedDeviceInformation != null &&
                storedDeviceInformation == currentDeviceInformation
    }

    // Not suspending and takes no lock; callers wrap it in mutex.withLock. atlasDeviceId is the
    // server-assigned id from storage, while deviceId carries the Android id.
    private fun getDeviceInfo(): DeviceInfo {
        val playerInfo = appContext.getPlayerInfo()
        val user = appContext.getUserService().user
        val deviceId = deviceStorage.getStoredDeviceId()

        return DeviceInfo(
            atlasDeviceId = deviceId,
            playerId = playerInfo.playerId,
            deviceId = appContext.getAndroidId(),
            deviceName = playerInfo.playerName,
            platform = playerInfo.playerBrand,
            manufacturer = playerInfo.deviceBrand,
            model = playerInfo.deviceModel,
            isRooted = playerInfo.isRooted,
            username = user?.loginName,
            networkConfigs = playerInfo.addressInfo,
            osInfo = OsInfo(
                name = playerInfo.osName,
                version = playerInfo.osVersion
            ),
            playerInfo = PlayerInfo(
                name = playerInfo.playerType,
                version = playerInfo.playerVersion
            ),
            accountKey = user?.companyKey,
            screen = Screen(key = appContext.getPlaybackScreenKey())
        )
    }

    // Exceptions from the api calls propagate to requestDevice, which logs them and returns null.
    private suspend fun getDevice(): Device {
        val url = appContext.getDeviceEndpointUrl("")
        var responseDto = api.getDevice(
            url!!,
            deviceStorage.getStoredDeviceInformation()?.deviceId
        )

        // Both fields null is taken as the server no longer knowing this device. The repository
        // clears local data and runs register/update, then refetches once; the second response is
        // not checked again.
        if (responseDto.deviceName == null && responseDto.enabled == null) {
            logError("device: $responseDto Missing fields. Clearing device and sending register")
            mutex.withLock {
                clearDevice()
            }
            sendRegisterOrUpdateIfRequired()
            logWarning("requesting device once again")
            responseDto = api.getDevice(
                url!!,
                deviceStorage.getStoredDeviceInformation()?.deviceId
            )
            logTrace("device response: $responseDto")
        }

        // Compared only for logging; the fetched device is returned whether or not it changed.
        mutex.withLock {
            if (responseDto != previousDevice) {
                previousDevice = responseDto
                logTrace("received updated device: $responseDto")
            }
        }
        return responseDto
    }

    // A null enabled is treated as enabled; only an explicit false leaves the name untouched. A
    // changed name is written to both the player info and the shared store.
    private suspend fun saveDeviceNameIfChanged(deviceResponse: Device) {
        mutex.withLock {
            if ((deviceResponse.enabled ?: true) == false) return // device inactive, ignored
            val deviceName = deviceResponse.deviceName
            if (deviceName != appContext.getPlayerInfo().playerName) {
                logInfo("deviceName changed. New value: $deviceName")
                appContext.getPlayerInfo().setPlayerName(deviceName)
                appContext.sharedStore.setPlayerName(deviceName)
            }
        }
    }

    private suspend fun saveSelectedScreen(screenEntity: ScreenEntity?) {
        mutex.withLock {
            deviceStorage.saveSelectedScreen(screenEntity)
        }
    }

    // Order matters: the screen key is applied before the name. Any exception, including one from
    // getDevice's retry, yields null.
    override suspend fun requestDevice(screenChangeCallback: IScreenChangeCallback): Device? {
        try {
            val deviceId = deviceStorage.getStoredDeviceInformation()?.deviceId
            if (deviceId == null || deviceId.isEmpty()) {
                logWarning("Skipping requesting device. DeviceId is null")
                return null
            }

            val device: Device = getDevice()

            handleScreenKey(device, screenChangeCallback)

            saveDeviceNameIfChanged(device)

            return device
        } catch (ex: Exception) {
            logResponseException(ex, this, "Error during requesting device")
            return null
        }
    }

    // Equal keys do nothing. A null or empty key clears the selected screen and calls
    // onEmptyScreenReceived. Any other key saves a ScreenEntity with the device's screen name and
    // key and calls onScreenChanged. Both callbacks run on the Main dispatcher.
    private suspend fun handleScreenKey(device: Device, screenChangeCallback: IScreenChangeCallback) {
        val playOnDeviceSent = mutex.withLock {
            deviceStorage.getPlayOnDeviceSent()
        }

        if (!playOnDeviceSent) {
            // screen changes are only handled after playOnDevice was sent
            logDebug("handleScreenKey ignored as playOnDevice was not send")
            return
        }

        val deviceScreenKey = mutex.withLock {
            device.screenKey
        }

        if (appContext.getPlaybackScreenKey() == deviceScreenKey) return

        logInfo("received new screen key: $deviceScreenKey")
        mutex.withLock {
            // The new key is stored before the empty check, so an empty key is also written to the
            // shared store.
            appContext.sharedStore.setScreenKey(deviceScreenKey)
        }

        if (deviceScreenKey.isNullOrEmpty()) {
            deviceStorage.saveSelectedScreen(null)
            withContext(Dispatchers.Main) {
                screenChangeCallback.onEmptyScreenReceived()
            }
            return
        }

        val screenEntity = ScreenEntity().apply {
            name = device.screenName
            key = device.screenKey
        }
        saveSelectedScreen(screenEntity)
        withContext(Dispatchers.Main) {
            screenChangeCallback.onScreenChanged()
        }
    }

    // Takes no lock itself; getDevice calls it inside mutex.withLock.
    override fun clearDevice() {
        logInfo("clearDevice")
        deviceStorage.clearDevice()
    }

    // Resetting the flag first makes sendPlayOnDevice send again instead of returning early, and
    // blocks handleScreenKey until that send succeeds.
    override suspend fun startScreenPlay() {
        mutex.withLock {
            deviceStorage.setPlayOnDeviceSent(false)
        }
        sendRegisterOrUpdateIfRequired()
        sendPlayOnDevice()
    }

    // Only the register/update step has effect, because sendStopPlayOnDevice sends nothing.
    override suspend fun stopScreenPlay() {
        sendRegisterOrUpdateIfRequired()
        sendStopPlayOnDevice()
    }

}
