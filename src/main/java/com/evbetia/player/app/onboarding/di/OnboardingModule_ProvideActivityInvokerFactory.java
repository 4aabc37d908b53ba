/*
 * Supplies an ActivityInvoker to the Dagger graph by calling provideActivityInvoker on the
 * OnboardingModule it was constructed with.
 */
package com.evbetia.player.app.onboarding.di;

import com.evbetia.player.util.ActivityInvoker;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideActivityInvokerFactory implements Factory<ActivityInvoker> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideActivityInvokerFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public ActivityInvoker get() {
    // Each call to get asks the module again, because this class keeps no cached instance.
    return provideActivityInvoker(module);
  }

  public static OnboardingModule_ProvideActivityInvokerFactory create(OnboardingModule module) {
    return new OnboardingModule_ProvideActivityInvokerFactory(module);
  }

  public static ActivityInvoker provideActivityInvoker(OnboardingModule instance) {
    // checkNotNullFromProvides turns a null from the module method into a NullPointerException, so
    // callers never receive null.
    return Preconditions.checkNotNullFromProvides(instance.provideActivityInvoker());
  }
}
