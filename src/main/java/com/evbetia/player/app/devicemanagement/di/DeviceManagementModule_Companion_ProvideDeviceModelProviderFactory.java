/*
 * Dagger factory for the DeviceModelProvider returned by
 * DeviceManagementModule.Companion.provideDeviceModelProvider(). It has no inputs, so create()
 * returns one shared instance, and get() forwards to the static provide method.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Marked Singleton, yet get() calls the module every time; keeping a single instance is the
 * component's job.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DeviceManagementModule_Companion_ProvideDeviceModelProviderFactory implements Factory<DeviceModelProvider> {
  @Override
  public DeviceModelProvider get() {
    return provideDeviceModelProvider();
  }

  public static DeviceManagementModule_Companion_ProvideDeviceModelProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeviceModelProvider provideDeviceModelProvider() {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideDeviceModelProvider());
  }

  /**
   * Initialised on the first create(), so the shared factory is built lazily under the JVM's
   * class-initialisation lock.
   */
  public static final class InstanceHolder {
    public static final DeviceManagementModule_Companion_ProvideDeviceModelProviderFactory INSTANCE = new DeviceManagementModule_Companion_ProvideDeviceModelProviderFactory();
  }
}
