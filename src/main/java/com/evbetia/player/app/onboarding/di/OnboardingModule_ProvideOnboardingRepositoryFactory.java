/*
 * Assembles the OnboardingRepository from five inputs: the REST API, the web socket client, a
 * preferences DataStore, an AnalyticsManager and an AutoStartPermissionManager. Each get call
 * resolves all five from their providers and hands them to the module's
 * provideOnboardingRepository. The result is then null-checked.
 */
package com.evbetia.player.app.onboarding.di;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.evbetia.player.app.analytics.AnalyticsManager;
import com.evbetia.player.app.onboarding.repo.OnboardingRepository;
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient;
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI;
import com.evbetia.player.util.permissions.AutoStartPermissionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideOnboardingRepositoryFactory implements Factory<OnboardingRepository> {
  private final OnboardingModule module;

  /**
   * All five dependencies are stored as providers, so none of them is created until get is called.
   */
  private final Provider<OnboardingRestAPI> apiProvider;

  private final Provider<OnboardingWebSocketClient> socketClientProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<AnalyticsManager> analyticsManagerProvider;

  private final Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider;

  public OnboardingModule_ProvideOnboardingRepositoryFactory(OnboardingModule module,
      Provider<OnboardingRestAPI> apiProvider,
      Provider<OnboardingWebSocketClient> socketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.socketClientProvider = socketClientProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.analyticsManagerProvider = analyticsManagerProvider;
    this.autoStartPermissionManagerProvider = autoStartPermissionManagerProvider;
  }

  @Override
  public OnboardingRepository get() {
    // Java evaluates the arguments left to right: API, socket client, data store, analytics, then
    // auto-start manager. An exception in an earlier provider therefore stops the later ones from
    // being resolved.
    return provideOnboardingRepository(module, apiProvider.get(), socketClientProvider.get(), dataStoreProvider.get(), analyticsManagerProvider.get(), autoStartPermissionManagerProvider.get());
  }

  public static OnboardingModule_ProvideOnboardingRepositoryFactory create(
      OnboardingModule module, Provider<OnboardingRestAPI> apiProvider,
      Provider<OnboardingWebSocketClient> socketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    return new OnboardingModule_ProvideOnboardingRepositoryFactory(module, apiProvider, socketClientProvider, dataStoreProvider, analyticsManagerProvider, autoStartPermissionManagerProvider);
  }

  /**
   * The parameter named webSocket receives the value from socketClientProvider. The names differ,
   * but the position matches.
   */
  public static OnboardingRepository provideOnboardingRepository(OnboardingModule instance,
      OnboardingRestAPI api, OnboardingWebSocketClient webSocket,
      DataStore<Preferences> dataStore, AnalyticsManager analyticsManager,
      AutoStartPermissionManager autoStartPermissionManager) {
    // The module receives exactly these five objects, and a null result throws instead of reaching
    // the caller.
    return Preconditions.checkNotNullFromProvides(instance.provideOnboardingRepository(api, webSocket, dataStore, analyticsManager, autoStartPermissionManager));
  }
}
