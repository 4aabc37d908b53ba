/*
 * Exposes the singleton TclDsDeviceController to code outside injection, which TclDsBootApp.create
 * reads through EntryPointAccessors.
 */
package com.evbetia.player.util.permissions

import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceController
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface TclDsBootAppEntryPoint {
    fun tclDsDeviceController(): TclDsDeviceController
}
