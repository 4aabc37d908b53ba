/*
 * Installs DeviceManagementActionDispatcher's entry point in the singleton component, so code
 * outside injection can fetch its declared bindings through Hilt's EntryPoints.
 */
package com.evbetia.player.app.devicemanagement.data;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;

@OriginatingElement(
    topLevelClass = DeviceManagementActionDispatcher.class
)
@EntryPoint
@InstallIn(SingletonComponent.class)
public interface HiltWrapper_DeviceManagementActionDispatcher_DeviceManagementEntryPoint extends DeviceManagementActionDispatcher.DeviceManagementEntryPoint {
}
