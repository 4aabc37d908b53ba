/*
 * Provides a CoroutineDispatcher by delegating to OnboardingModule.provideCoroutineDispatcher and
 * needs no other dependencies.
 */
package com.evbetia.player.app.onboarding.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideCoroutineDispatcherFactory implements Factory<CoroutineDispatcher> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideCoroutineDispatcherFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public CoroutineDispatcher get() {
    return provideCoroutineDispatcher(module);
  }

  /**
   * create is a static shorthand for the public constructor and adds no behavior of its own.
   */
  public static OnboardingModule_ProvideCoroutineDispatcherFactory create(
      OnboardingModule module) {
    return new OnboardingModule_ProvideCoroutineDispatcherFactory(module);
  }

  public static CoroutineDispatcher provideCoroutineDispatcher(OnboardingModule instance) {
    // This static method lets a caller get the dispatcher straight from a module instance without
    // building a factory, and the null check still applies.
    return Preconditions.checkNotNullFromProvides(instance.provideCoroutineDispatcher());
  }
}
