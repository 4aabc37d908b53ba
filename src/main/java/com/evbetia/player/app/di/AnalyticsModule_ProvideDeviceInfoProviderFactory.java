/*
 * Dagger factory for DeviceInfoProvider with no dependencies of its own. get() calls the module's
 * provideDeviceInfoProvider() and null-checks the result, and that result feeds the
 * AnalyticsProvider factory.
 */
package com.evbetia.player.app.di;

import com.evbetia.player.app.analytics.DeviceInfoProvider;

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
    "KotlinInternalInJava",
    "cast"
})
public final class AnalyticsModule_ProvideDeviceInfoProviderFactory implements Factory<DeviceInfoProvider> {
  private final AnalyticsModule module;

  public AnalyticsModule_ProvideDeviceInfoProviderFactory(AnalyticsModule module) {
    this.module = module;
  }

  @Override
  public DeviceInfoProvider get() {
    // No provider is consulted, so the only input is the module instance captured at construction.
    return provideDeviceInfoProvider(module);
  }

  public static AnalyticsModule_ProvideDeviceInfoProviderFactory create(AnalyticsModule module) {
    return new AnalyticsModule_ProvideDeviceInfoProviderFactory(module);
  }

  public static DeviceInfoProvider provideDeviceInfoProvider(AnalyticsModule instance) {
    // checkNotNullFromProvides turns a null from the module into an exception.
    return Preconditions.checkNotNullFromProvides(instance.provideDeviceInfoProvider());
  }
}
