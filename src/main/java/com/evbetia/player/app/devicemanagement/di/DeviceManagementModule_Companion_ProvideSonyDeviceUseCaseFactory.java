/*
 * Supplies its use case by delegating to
 * DeviceManagementModule.Companion.provideSonyDeviceUseCase, with a non-null check on the way out.
 * With no dependencies the factory is stateless and shared through InstanceHolder. Each get() runs
 * the module method again, because any caching named by the scope metadata happens outside this
 * class.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.app.devicemanagement.domain.SonyDeviceUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideSonyDeviceUseCaseFactory implements Factory<SonyDeviceUseCase> {
  @Override
  public SonyDeviceUseCase get() {
    return provideSonyDeviceUseCase();
  }

  public static DeviceManagementModule_Companion_ProvideSonyDeviceUseCaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SonyDeviceUseCase provideSonyDeviceUseCase() {
    // A null from the module method becomes a NullPointerException here rather than a null handed
    // to the caller.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideSonyDeviceUseCase());
  }

  // Holder class defers building INSTANCE until create() first reads it, and class initialization
  // ensures it is built only once.
  public static final class InstanceHolder {
    public static final DeviceManagementModule_Companion_ProvideSonyDeviceUseCaseFactory INSTANCE = new DeviceManagementModule_Companion_ProvideSonyDeviceUseCaseFactory();
  }
}
