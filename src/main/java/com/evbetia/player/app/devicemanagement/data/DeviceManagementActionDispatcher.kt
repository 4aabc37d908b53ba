/*
 * Turns server device commands into calls on a DeviceManagementViewModel and exposes that view
 * model's outcomes as DispatchedActionResult values. The class is built with only a Context, so it
 * pulls the helper, logger and IO dispatcher from the Hilt singleton component through an entry
 * point and builds its own view model from them. dispatch passes each command straight to the view
 * model, and results copies every action result field by field.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.Context

import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.devicemanagement.presentation.DeviceManagementViewModel
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceAction
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcherWithResults
import com.evbetia.player.app.service.devicemanagement.DeviceModel
import com.evbetia.player.app.service.devicemanagement.DispatchedActionResult

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import javax.inject.Named

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DeviceManagementActionDispatcher(
    private val context: Context,
) : DeviceCommandDispatcherWithResults {
    /**
     * Hilt entry point into singleton bindings; the dispatcher is looked up under the same named
     * qualifier the repository injects.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DeviceManagementEntryPoint {
        fun deviceManagementHelper(): DeviceManagementHelper
        @Named(DeviceManagementDispatchers.IO)
        fun ioDispatcher(): CoroutineDispatcher
        fun logger(): ILogger
    }

    private val entryPoint by lazy {
        EntryPointAccessors.fromApplication(context, DeviceManagementEntryPoint::class.java)
    }

    private val viewModel by lazy {
        DeviceManagementViewModel(
            deviceManagementHelper = entryPoint.deviceManagementHelper(),
            logger = entryPoint.logger(),
            ioDispatcher = entryPoint.ioDispatcher(),
        )
    }

    /**
     * Initialised at construction and reads viewModel, so both lazy values resolve as soon as this
     * object is created, which needs the application's Hilt component to be ready by then.
     */
    override val results: Flow<DispatchedActionResult> = viewModel.actionResults.map { result ->
        DispatchedActionResult(
            pendingActionId = result.pendingActionId,
            rawAction = result.rawAction,
            action = result.action,
            result = result.result,
        )
    }

    override fun dispatch(
        model: DeviceModel,
        action: DeviceAction,
        pendingActionId: String?,
        rawAction: String?
    ) {
        viewModel.onServerCommandReceived(
            model = model,
            action = action,
            pendingActionId = pendingActionId,
            rawAction = rawAction
        )
    }
}
