/*
 * Dagger factory that gets an AnalyticsManager by calling the module's provideAnalyticsManager
 * with an AnalyticsProvider taken from its provider. get() resolves that dependency and forwards
 * to the static helper, which rejects a null result.
 */
package com.evbetia.player.app.di;

import com.evbetia.player.app.analytics.AnalyticsManager;
import com.evbetia.player.app.analytics.AnalyticsProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Singleton scope is recorded here only as metadata. This factory builds a new result on each
 * get(), so the component that wraps it must do any caching.
 */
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
public final class AnalyticsModule_ProvideAnalyticsManagerFactory implements Factory<AnalyticsManager> {
  private final AnalyticsModule module;

  private final Provider<AnalyticsProvider> analyticsProvider;

  public AnalyticsModule_ProvideAnalyticsManagerFactory(AnalyticsModule module,
      Provider<AnalyticsProvider> analyticsProvider) {
    this.module = module;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public AnalyticsManager get() {
    return provideAnalyticsManager(module, analyticsProvider.get());
  }

  public static AnalyticsModule_ProvideAnalyticsManagerFactory create(AnalyticsModule module,
      Provider<AnalyticsProvider> analyticsProvider) {
    return new AnalyticsModule_ProvideAnalyticsManagerFactory(module, analyticsProvider);
  }

  public static AnalyticsManager provideAnalyticsManager(AnalyticsModule instance,
      AnalyticsProvider analyticsProvider) {
    // checkNotNullFromProvides throws if the module method returns null, so no null reaches an
    // injection site.
    return Preconditions.checkNotNullFromProvides(instance.provideAnalyticsManager(analyticsProvider));
  }
}
