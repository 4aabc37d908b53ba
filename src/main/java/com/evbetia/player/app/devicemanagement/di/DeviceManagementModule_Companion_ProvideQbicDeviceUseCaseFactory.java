/*
 * Supplies its use case by calling DeviceManagementModule.Companion.provideQbicDeviceUseCase and
 * rejecting a null result. The factory has no inputs and no state, so create() always returns the
 * one shared instance from InstanceHolder. get() caches nothing and calls the module method on
 * every call, so any reuse implied by the Singleton scope metadata has to come from whatever wraps
 * this factory.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.app.devicemanagement.domain.QbicDeviceUseCase;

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
public final class DeviceManagementModule_Companion_ProvideQbicDeviceUseCaseFactory implements Factory<QbicDeviceUseCase> {
  @Override
  public QbicDeviceUseCase get() {
    return provideQbicDeviceUseCase();
  }

  public static DeviceManagementModule_Companion_ProvideQbicDeviceUseCaseFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QbicDeviceUseCase provideQbicDeviceUseCase() {
    // checkNotNullFromProvides throws NullPointerException when the module method returns null, so
    // callers never receive null.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideQbicDeviceUseCase());
  }

  // INSTANCE is built when InstanceHolder is first touched, which happens on the first create().
  // JVM class initialization runs once, so concurrent first calls still see a single factory.
  public static final class InstanceHolder {
    public static final DeviceManagementModule_Companion_ProvideQbicDeviceUseCaseFactory INSTANCE = new DeviceManagementModule_Companion_ProvideQbicDeviceUseCaseFactory();
  }
}
