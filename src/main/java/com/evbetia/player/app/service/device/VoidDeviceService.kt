package com.evbetia.player.app.service.device

/**
 * Every IDevicePullingService method has an empty body, so callers can hold a pulling service that
 * sends nothing and keeps no state.
 */
class VoidDeviceService : IDevicePullingService {
    override fun startStatusUpdates() {}
    override fun stopStatusUpdates() {}
    override fun startScreenPlay() {}
    override fun stopScreenPlay() {}
    override fun startScreenKeyPulling(screenChangeCallback: IScreenChangeCallback) {}
    override fun stopScreenKeyPulling() {}
    override fun clearDevice() {}
    override fun sendDeviceStatus() {}
    override fun sendDeviceUpdate() {}
    override fun sendDeviceLogin() {}
}
