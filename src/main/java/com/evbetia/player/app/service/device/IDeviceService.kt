/*
 * Contract for device control: screen key pulling reported through a change callback, screen play,
 * clearing the device, and sending status and updates.
 */
package com.evbetia.player.app.service.device

interface IDeviceService {
    fun startScreenKeyPulling(callback: IScreenChangeCallback)
    fun startScreenPlay()
    fun stopScreenKeyPulling()
    fun clearDevice()
    fun sendDeviceStatus()
    fun sendDeviceUpdate()
}
