/*
 * Supplies the ILogger for device management by calling the module's parameterless companion
 * method and rejecting a null result with a NullPointerException. create() always returns the same
 * stateless instance from InstanceHolder.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * The singleton scope is only recorded here; the factory keeps no logger and asks the module again
 * on every get().
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideDeviceManagementLoggerFactory implements Factory<ILogger> {
  @Override
  public ILogger get() {
    return provideDeviceManagementLogger();
  }

  public static DeviceManagementModule_Companion_ProvideDeviceManagementLoggerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ILogger provideDeviceManagementLogger() {
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideDeviceManagementLogger());
  }

  public static final class InstanceHolder {
    public static final DeviceManagementModule_Companion_ProvideDeviceManagementLoggerFactory INSTANCE = new DeviceManagementModule_Companion_ProvideDeviceManagementLoggerFactory();
  }
}
