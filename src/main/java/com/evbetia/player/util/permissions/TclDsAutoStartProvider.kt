/*
 * Fits TCL DS devices into the vendor auto-start contract. It claims support only when the model
 * provider reports TCLDS, and it passes the check and the request to TclDsBootApp.
 */
package com.evbetia.player.util.permissions

import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Auto-start provider for TCL DS devices.
 *
 * Checks and sets this app as the boot app through [TclDsBootApp].
 */
class TclDsAutoStartProvider @Inject constructor(
    private val deviceModelProvider: DeviceModelProvider,
    private val bootApp: TclDsBootApp,
    @Named("device_management_io") private val ioDispatcher: CoroutineDispatcher,
) : VendorAutoStartProvider {
    override fun supports(): Boolean = deviceModelProvider.deviceModel() == DeviceModel.TCLDS

    override fun canAutoStart(): Boolean = bootApp.canAutoStart()

    /**
     * The boot app's request is a plain blocking call, so withContext runs it on the injected
     * device-management IO dispatcher instead of the caller's. canAutoStart stays on the caller's
     * thread.
     */
    override suspend fun requestAutoStart(): Boolean = withContext(ioDispatcher) {
        bootApp.requestAutoStart()
    }
}
