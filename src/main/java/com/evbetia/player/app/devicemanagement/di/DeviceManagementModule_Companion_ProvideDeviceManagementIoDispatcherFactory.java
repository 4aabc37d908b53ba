/*
 * Supplies the Named-qualified CoroutineDispatcher for device-management work, taken with no
 * inputs from the module's companion method. The empty scope metadata makes the binding unscoped,
 * so each get() asks the module again.
 */
package com.evbetia.player.app.devicemanagement.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideDeviceManagementIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideDeviceManagementIoDispatcher();
  }

  public static DeviceManagementModule_Companion_ProvideDeviceManagementIoDispatcherFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideDeviceManagementIoDispatcher() {
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideDeviceManagementIoDispatcher());
  }

  // Holds the one shared factory, created the first time create() touches this holder class.
  // Sharing is possible because the factory has no fields.
  public static final class InstanceHolder {
    public static final DeviceManagementModule_Companion_ProvideDeviceManagementIoDispatcherFactory INSTANCE = new DeviceManagementModule_Companion_ProvideDeviceManagementIoDispatcherFactory();
  }
}
