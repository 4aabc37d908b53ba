/*
 * Answers the current volume by sending a GET_VOLUME_LEVEL command for the device model through
 * DeviceManagementHelper, which is resolved from the Hilt singleton component via an entry point.
 * It returns null when no model is known, when the command fails (logged as a warning), or when
 * the result is not an Int.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.Context

import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceCommand
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.DeviceVolumeProvider

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

class DeviceVolumeProviderImpl(
    private val context: Context,
    private val deviceModelProvider: DeviceModelProvider
) : DeviceVolumeProvider {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface VolumeProviderEntryPoint {
        fun deviceManagementHelper(): DeviceManagementHelper
        fun logger(): ILogger
    }

    /**
     * Resolved only on the first call that has a device model, since a null model returns before
     * touching it.
     */
    private val entryPoint by lazy {
        EntryPointAccessors.fromApplication(context, VolumeProviderEntryPoint::class.java)
    }

    override suspend fun currentVolume(): Int? {
        val deviceModel = deviceModelProvider.deviceModel() ?: return null
        return entryPoint.deviceManagementHelper().execute(
            DeviceCommand(
                deviceModel,
                DeviceAction.GET_VOLUME_LEVEL
            )
        ).onFailure { error ->
            entryPoint.logger().warn(this, "Failed to get volume level", error)
        }.getOrNull() as? Int
    }
}
