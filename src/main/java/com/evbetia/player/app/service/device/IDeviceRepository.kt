/*
 * Device operations against the server endpoints. All of them suspend except clearDevice.
 */
package com.evbetia.player.app.service.device

import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.model.device.Device

interface IDeviceRepository {

    fun clearDevice()

    suspend fun sendStopPlayOnDevice()

    suspend fun stopScreenPlay()
    suspend fun startScreenPlay()

    suspend fun sendDeviceLogin()

    suspend fun sendPlayOnDevice()

    suspend fun sendDeviceStatusAsync()

    suspend fun sendRegisterOrUpdateIfRequired()

    /**
     * DeviceRepository returns null when no device id is stored or when the request fails.
     */
    suspend fun requestDevice(screenChangeCallback: IScreenChangeCallback): Device?

    suspend fun sendActionResult(
        actionId: String?,
        action: String?,
        result: DeviceActionResult
    )

}
