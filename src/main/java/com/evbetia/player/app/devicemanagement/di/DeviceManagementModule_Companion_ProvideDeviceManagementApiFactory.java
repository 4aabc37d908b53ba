/*
 * Dagger factory for the Api returned by
 * DeviceManagementModule.Companion.provideDeviceManagementApi(). It needs no inputs, so create()
 * hands out one shared instance, and get() forwards to the static provide method.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.model.retrofit.Api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Marked Singleton, yet this factory caches nothing: get() calls the module every time, and reuse
 * of a single instance is left to the component.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DeviceManagementModule_Companion_ProvideDeviceManagementApiFactory implements Factory<Api> {
  @Override
  public Api get() {
    return provideDeviceManagementApi();
  }

  public static DeviceManagementModule_Companion_ProvideDeviceManagementApiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Api provideDeviceManagementApi() {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideDeviceManagementApi());
  }

  /**
   * The holder class is initialised on the first create(), which gives a lazily built shared
   * factory through the JVM's class-initialisation lock.
   */
  public static final class InstanceHolder {
    public static final DeviceManagementModule_Companion_ProvideDeviceManagementApiFactory INSTANCE = new DeviceManagementModule_Companion_ProvideDeviceManagementApiFactory();
  }
}
