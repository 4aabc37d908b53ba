/*
 * Starts and stops camera inference through the controller, keeping a local camera server up to
 * receive results and saving the desired on/off state in preferences. start() checks the
 * external-camera flag and vendor, reads credentials from the shared store, starts the server on
 * the fixed port, then sends the start action. Only a successful start marks inference as desired.
 * stop() skips the flag and vendor check, sends the stop action, shuts the server down and clears
 * the desired flag, whatever the action returned.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.store.SharedStore
import org.apache.commons.lang3.StringUtils

private const val TAG_SC = "SonyCameraManager"
/**
 * Used both for the local server and as the port passed to the controller, so the two always
 * match.
 */
private const val DEFAULT_PORT = 8080

class SonyCameraManager(
    private val appContext: IAppContext,
    private val cameraServerController: ICameraServerController,
    private val sonyCameraController: SonyCameraController
) : ISonyCameraManager {
    private val log: ILogger get() = AppContext.logger()
    private val store: SharedStore get() = appContext.sharedStore

    override fun start(): Boolean {
        if (!store.isUseExternalCamera || !"Sony".equals(store.cameraVendor, true)) {
            log.warn(TAG_SC, "start() ignored: external camera disabled or non-Sony vendor")
            return false
        }
        val cfg = readConfig() ?: run {
            log.warn(TAG_SC, "start() aborted: missing credentials or hostIp")
            return false
        }
        // The server is started before the action so it can receive results; a failure here is
        // only logged, and start() still goes on to send the action.
        ensureServer()
        log.info(
            TAG_SC,
            "Aitrios start requested: consoleBase=${cfg.consoleBase}, metadataEndpoint=http://${cfg.hostIp}:$DEFAULT_PORT"
        )
        val ok = sonyCameraController.applyActionWithConfig(
            action = START,
            vendor = "Sony",
            deviceId = cfg.deviceId,
            clientId = cfg.clientId,
            clientSecret = cfg.clientSecret,
            hostIp = cfg.hostIp,
            port = DEFAULT_PORT
        )
        if (ok) setDesired(true)
        return ok
    }

    override fun stop(): Boolean {
        // Without complete credentials stop() returns false before it touches the server or the
        // desired flag.
        val cfg = readConfig() ?: return false
        val ok = sonyCameraController.applyActionWithConfig(
            action = STOP,  
            vendor = "Sony",
            deviceId = cfg.deviceId,
            clientId = cfg.clientId,
            clientSecret = cfg.clientSecret,
            hostIp = cfg.hostIp,
            port = DEFAULT_PORT
        )
        // The server shutdown and the flag reset run even when the stop action failed, and errors
        // from stopping the server are swallowed.
        try {
            if (cameraServerController.isRunning) cameraServerController.stop()
        } catch (_: Throwable) {
        }
        setDesired(false)
        return ok
    }

    private fun ensureServer() {
        try {
            if (!cameraServerController.isRunning) cameraServerController.start(DEFAULT_PORT)
        } catch (e: Throwable) {
            log.warn(TAG_SC, "Failed to start local camera server: ${e.message}", e)
        }
    }

    private fun setDesired(value: Boolean) {
        try {
            appContext.envConf.preferences.putBoolean("sonyInferenceDesired", value)
        } catch (_: Throwable) {
        }
    }

    private fun readConfig(): SonyCameraConfig? {
        val deviceId = store.getSonyDeviceId()
        val clientId = store.getSonyClientId()
        val clientSecret = store.getSonyClientSecret()
        val hostIp = store.getSonyHostIp()
        val consoleBase = store.getSonyConsoleBase()
        // consoleBase is not checked and may be blank; if any of the other four is blank, both
        // start() and stop() give up.
        if (StringUtils.isAnyBlank(deviceId, clientId, clientSecret, hostIp)) return null
        return SonyCameraConfig(
            deviceId = deviceId,
            clientId = clientId,
            clientSecret = clientSecret,
            hostIp = hostIp,
            consoleBase = consoleBase,
            port = DEFAULT_PORT
        )
    }
}
