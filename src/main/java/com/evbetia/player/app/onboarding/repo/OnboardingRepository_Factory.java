/*
 * Supplies OnboardingRepository objects to Dagger's object graph. The factory keeps one Provider
 * for each of the repository's five dependencies. Every get() call pulls one value from each
 * provider and hands them, in constructor order, to newInstance, which calls the repository
 * constructor. The class caches nothing, so each get() builds a new repository. create() is only a
 * static route to the constructor, and newInstance lets code that already holds the dependencies
 * skip the providers.
 */
package com.evbetia.player.app.onboarding.repo;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.evbetia.player.app.analytics.AnalyticsManager;
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI;
import com.evbetia.player.util.permissions.AutoStartPermissionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class OnboardingRepository_Factory implements Factory<OnboardingRepository> {
  // Providers are kept rather than resolved values, so each dependency is looked up only when
  // get() runs, not when the factory is built.
  private final Provider<OnboardingRestAPI> restApiProvider;

  private final Provider<OnboardingWebSocketClient> webSocketClientProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<AnalyticsManager> analyticsManagerProvider;

  private final Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider;

  // Only stores the five providers and calls none of them, so building the factory cannot fail on
  // a dependency that cannot be supplied.
  public OnboardingRepository_Factory(Provider<OnboardingRestAPI> restApiProvider,
      Provider<OnboardingWebSocketClient> webSocketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    this.restApiProvider = restApiProvider;
    this.webSocketClientProvider = webSocketClientProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.analyticsManagerProvider = analyticsManagerProvider;
    this.autoStartPermissionManagerProvider = autoStartPermissionManagerProvider;
  }

  @Override
  public OnboardingRepository get() {
    // Java evaluates arguments left to right, so the providers are queried in declaration order;
    // if one throws, the later ones are not called and no repository is made.
    return newInstance(restApiProvider.get(), webSocketClientProvider.get(), dataStoreProvider.get(), analyticsManagerProvider.get(), autoStartPermissionManagerProvider.get());
  }

  public static OnboardingRepository_Factory create(
      Provider<OnboardingRestAPI> restApiProvider,
      Provider<OnboardingWebSocketClient> webSocketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    return new OnboardingRepository_Factory(restApiProvider, webSocketClientProvider, dataStoreProvider, analyticsManagerProvider, autoStartPermissionManagerProvider);
  }

  public static OnboardingRepository newInstance(OnboardingRestAPI restApi,
      OnboardingWebSocketClient webSocketClient, DataStore<Preferences> dataStore,
      AnalyticsManager analyticsManager, AutoStartPermissionManager autoStartPermissionManager) {
    return new OnboardingRepository(restApi, webSocketClient, dataStore, analyticsManager, autoStartPermissionManager);
  }
}
