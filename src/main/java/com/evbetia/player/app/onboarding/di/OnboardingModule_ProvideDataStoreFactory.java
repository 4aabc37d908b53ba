/*
 * Supplies a DataStore of Preferences. On each get it pulls a Context from its provider, passes it
 * to the module's provideDataStore, and rejects a null result.
 */
package com.evbetia.player.app.onboarding.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class OnboardingModule_ProvideDataStoreFactory implements Factory<DataStore<Preferences>> {
  private final OnboardingModule module;

  private final Provider<Context> contextProvider;

  public OnboardingModule_ProvideDataStoreFactory(OnboardingModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // The Context is fetched before the module is called, so a failing context provider stops
    // creation before provideDataStore runs.
    return provideDataStore(module, contextProvider.get());
  }

  public static OnboardingModule_ProvideDataStoreFactory create(OnboardingModule module,
      Provider<Context> contextProvider) {
    return new OnboardingModule_ProvideDataStoreFactory(module, contextProvider);
  }

  public static DataStore<Preferences> provideDataStore(OnboardingModule instance,
      Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideDataStore(context));
  }
}
