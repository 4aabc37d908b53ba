/*
 * Creates its use case with a no-argument constructor and keeps one stateless factory in
 * InstanceHolder. The di package also yields this type through the module companion, and that path
 * adds a non-null check.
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
public final class QbicDeviceUseCase_Factory implements Factory<QbicDeviceUseCase> {
  @Override
  public QbicDeviceUseCase get() {
    return newInstance();
  }

  public static QbicDeviceUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QbicDeviceUseCase newInstance() {
    // Constructs afresh on each call, with no caching inside the factory.
    return new QbicDeviceUseCase();
  }

  public static final class InstanceHolder {
    public static final QbicDeviceUseCase_Factory INSTANCE = new QbicDeviceUseCase_Factory();
  }
}
