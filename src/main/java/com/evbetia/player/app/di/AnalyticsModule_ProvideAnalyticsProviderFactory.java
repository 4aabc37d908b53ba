/*
 * Dagger factory that produces the AnalyticsProvider from a FirebaseAnalytics instance and a
 * DeviceInfoProvider, both taken from providers and handed to the module's
 * provideAnalyticsProvider. Its output is the dependency the AnalyticsManager factory asks for, so
 * it sits between the Firebase and device-info factories and the manager factory. The result is
 * null-checked before it is returned.
 */
package com.evbetia.player.app.di;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbetia.player.app.analytics.AnalyticsProvider;
import com.evbetia.player.app.analytics.DeviceInfoProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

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
public final class AnalyticsModule_ProvideAnalyticsProviderFactory implements Factory<AnalyticsProvider> {
  private final AnalyticsModule module;

  private final Provider<FirebaseAnalytics> firebaseAnalyticsProvider;

  private final Provider<DeviceInfoProvider> deviceInfoProvider;

  public AnalyticsModule_ProvideAnalyticsProviderFactory(AnalyticsModule module,
      Provider<FirebaseAnalytics> firebaseAnalyticsProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    this.module = module;
    this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
    this.deviceInfoProvider = deviceInfoProvider;
  }

  @Override
  public AnalyticsProvider get() {
    // Java evaluates the arguments left to right, so FirebaseAnalytics is fetched before
    // DeviceInfoProvider. Each fetch may run another factory, such as the ones in this package for
    // those two types.
    return provideAnalyticsProvider(module, firebaseAnalyticsProvider.get(), deviceInfoProvider.get());
  }

  public static AnalyticsModule_ProvideAnalyticsProviderFactory create(AnalyticsModule module,
      Provider<FirebaseAnalytics> firebaseAnalyticsProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    return new AnalyticsModule_ProvideAnalyticsProviderFactory(module, firebaseAnalyticsProvider, deviceInfoProvider);
  }

  public static AnalyticsProvider provideAnalyticsProvider(AnalyticsModule instance,
      FirebaseAnalytics firebaseAnalytics, DeviceInfoProvider deviceInfoProvider) {
    // A null from the module method becomes an exception here instead of an injected null.
    return Preconditions.checkNotNullFromProvides(instance.provideAnalyticsProvider(firebaseAnalytics, deviceInfoProvider));
  }
}
