/*
 * Provides a Gson instance by calling provideGson on the held OnboardingModule and checking that
 * the result is not null.
 */
package com.evbetia.player.app.onboarding.di;

import com.google.gson.Gson;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideGsonFactory implements Factory<Gson> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideGsonFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    // Delegates to the static provideGson, so the factory path and the static path share the same
    // null check and module call.
    return provideGson(module);
  }

  public static OnboardingModule_ProvideGsonFactory create(OnboardingModule module) {
    return new OnboardingModule_ProvideGsonFactory(module);
  }

  public static Gson provideGson(OnboardingModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGson());
  }
}
