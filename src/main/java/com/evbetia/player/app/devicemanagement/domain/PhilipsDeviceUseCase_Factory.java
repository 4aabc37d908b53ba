/*
 * Creates its use case through a no-argument constructor. With nothing to hold, the factory is
 * stateless, so create() always returns the one instance kept in InstanceHolder.
 */
package com.evbetia.player.app.devicemanagement.domain;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PhilipsDeviceUseCase_Factory implements Factory<PhilipsDeviceUseCase> {
  @Override
  public PhilipsDeviceUseCase get() {
    return newInstance();
  }

  public static PhilipsDeviceUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhilipsDeviceUseCase newInstance() {
    // A new use case on every call. Any single-instance behaviour must come from outside this
    // factory.
    return new PhilipsDeviceUseCase();
  }

  public static final class InstanceHolder {
    public static final PhilipsDeviceUseCase_Factory INSTANCE = new PhilipsDeviceUseCase_Factory();
  }
}
