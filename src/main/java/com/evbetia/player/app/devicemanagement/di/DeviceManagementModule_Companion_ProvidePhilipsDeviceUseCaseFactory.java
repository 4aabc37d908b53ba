/*
 * Supplies the PhilipsDeviceUseCase, which the module's companion method builds with no injected
 * inputs. The factory therefore has no fields, and create() hands back one shared instance kept in
 * InstanceHolder.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.app.devicemanagement.domain.PhilipsDeviceUseCase;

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
public final class DeviceManagementModule_Companion_ProvidePhilipsDeviceUseCaseFactory implements Factory<PhilipsDeviceUseCase> {
  @Override
  public PhilipsDeviceUseCase get() {
    return providePhilipsDeviceUseCase();
  }

  public static DeviceManagementModule_Companion_ProvidePhilipsDeviceUseCaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhilipsDeviceUseCase providePhilipsDeviceUseCase() {
    // Every call, including each get(), asks the module again, so this class keeps no single use
    // case despite the singleton scope metadata. A null result throws a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.providePhilipsDeviceUseCase());
  }

  public static final class InstanceHolder {
    public static final DeviceManagementModule_Companion_ProvidePhilipsDeviceUseCaseFactory INSTANCE = new DeviceManagementModule_Companion_ProvidePhilipsDeviceUseCaseFactory();
  }
}
