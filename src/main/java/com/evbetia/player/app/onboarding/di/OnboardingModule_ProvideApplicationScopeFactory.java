/*
 * Supplies a CoroutineScope by calling provideApplicationScope on the OnboardingModule it was
 * built with, then passes the result through a null check.
 */
package com.evbetia.player.app.onboarding.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

/**
 * The scope metadata names javax.inject.Singleton and only records the binding's scope. The
 * factory itself still calls the module on every get.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideApplicationScopeFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public CoroutineScope get() {
    return provideApplicationScope(module);
  }

  public static OnboardingModule_ProvideApplicationScopeFactory create(OnboardingModule module) {
    return new OnboardingModule_ProvideApplicationScopeFactory(module);
  }

  public static CoroutineScope provideApplicationScope(OnboardingModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideApplicationScope());
  }
}
