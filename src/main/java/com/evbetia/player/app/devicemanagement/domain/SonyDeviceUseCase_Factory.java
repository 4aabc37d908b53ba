/*
 * Creates its use case through a no-argument constructor. The factory has no fields, so a single
 * instance in InstanceHolder serves every create(). A separate module-based factory in the di
 * package yields the same type.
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
public final class SonyDeviceUseCase_Factory implements Factory<SonyDeviceUseCase> {
  @Override
  public SonyDeviceUseCase get() {
    return newInstance();
  }

  public static SonyDeviceUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SonyDeviceUseCase newInstance() {
    // Returns a new instance per call. Reuse depends on how the factory is wrapped.
    return new SonyDeviceUseCase();
  }

  public static final class InstanceHolder {
    public static final SonyDeviceUseCase_Factory INSTANCE = new SonyDeviceUseCase_Factory();
  }
}
