/*
 * Creates the OnboardingRestAPI from a Retrofit instance. get resolves Retrofit from its provider
 * and passes it to the module's provideOnboardingAPI. The Retrofit factory in this package in turn
 * takes an OkHttpClient.
 */
package com.evbetia.player.app.onboarding.di;

import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import retrofit2.Retrofit;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideOnboardingAPIFactory implements Factory<OnboardingRestAPI> {
  private final OnboardingModule module;

  private final Provider<Retrofit> retrofitProvider;

  public OnboardingModule_ProvideOnboardingAPIFactory(OnboardingModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public OnboardingRestAPI get() {
    // A failure or null inside the Retrofit provider surfaces from this call before the module
    // method is reached.
    return provideOnboardingAPI(module, retrofitProvider.get());
  }

  public static OnboardingModule_ProvideOnboardingAPIFactory create(OnboardingModule module,
      Provider<Retrofit> retrofitProvider) {
    return new OnboardingModule_ProvideOnboardingAPIFactory(module, retrofitProvider);
  }

  public static OnboardingRestAPI provideOnboardingAPI(OnboardingModule instance,
      Retrofit retrofit) {
    // A null from provideOnboardingAPI is turned into a NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideOnboardingAPI(retrofit));
  }
}
