/*
 * Non-suspending controls for status updates, screen play, screen-key polling and device requests.
 * VoidDeviceService implements each one as a no-op.
 */
package com.evbetia.player.app.service.device

interface IDevicePullingService {

    fun startStatusUpdates()
    fun stopStatusUpdates()

    fun startScreenPlay()
    fun stopScreenPlay()

    fun startScreenKeyPulling(screenChangeCallback: IScreenChangeCallback)
    fun stopScreenKeyPulling()

    fun clearDevice()

    fun sendDeviceStatus()
    fun sendDeviceUpdate()
    fun sendDeviceLogin()

}
