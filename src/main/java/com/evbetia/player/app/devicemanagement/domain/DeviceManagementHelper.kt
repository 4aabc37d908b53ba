package com.evbetia.player.app.devicemanagement.domain

import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceCommand
import com.evbetia.player.app.service.devicemanagement.DeviceModel

import javax.inject.Inject

/**
 * Routes a command to the use case for its device model, then to the method for its action.
 */
class DeviceManagementHelper @Inject constructor(
    private val minixDeviceUseCase: MinixDeviceUseCase,
    private val amazonDeviceUseCase: AmazonDeviceUseCase,
    private val sonyDeviceUseCase: SonyDeviceUseCase,
    private val philipsDeviceUseCase: PhilipsDeviceUseCase,
    private val qbicDeviceUseCase: QbicDeviceUseCase,
    private val geniatechDeviceUseCase: GeniatechDeviceUseCase,
    private val tclDeviceUseCase: TclDeviceUseCase,
    private val tclDsDeviceUseCase: TclDsDeviceUseCase,
) {
    suspend fun execute(command: DeviceCommand): Result<Any?> {
        // There is no else branch, so adding a DeviceModel or DeviceAction constant stops
        // compilation until it is mapped here.
        val deviceUseCase = when (command.model) {
            DeviceModel.MINIX -> minixDeviceUseCase
            DeviceModel.AMAZON -> amazonDeviceUseCase
            DeviceModel.SONY -> sonyDeviceUseCase
            DeviceModel.PHILIPS -> philipsDeviceUseCase
            DeviceModel.QBIC -> qbicDeviceUseCase
            DeviceModel.GENIATECH -> geniatechDeviceUseCase
            DeviceModel.TCL -> tclDeviceUseCase
            DeviceModel.TCLDS -> tclDsDeviceUseCase
        }
        // Each typed Result widens to Result<Any?>. Mute and unmute share setMuted with opposite
        // flags.
        return when (command.action) {
            DeviceAction.RESTART_DEVICE -> deviceUseCase.restartDevice()
            DeviceAction.CLEAR_APP_CACHE -> deviceUseCase.clearAppCache()
            DeviceAction.GET_SCREEN_CAPTURE -> deviceUseCase.getScreenCapture()
            DeviceAction.MUTE_DEVICE -> deviceUseCase.setMuted(true)
            DeviceAction.UNMUTE_DEVICE -> deviceUseCase.setMuted(false)
            DeviceAction.GET_VOLUME_LEVEL -> deviceUseCase.getVolumeLevel()
        }
    }
}
