/*
 * Builds an AutoStartPermissionManager in two steps. It first resolves an ActivityInvoker from its
 * provider, then hands it to the module's provideAutoStartPermissionManager, so the invoker
 * binding must be resolvable whenever this factory is asked.
 */
package com.evbetia.player.app.onboarding.di;

import com.evbetia.player.util.ActivityInvoker;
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
public final class OnboardingModule_ProvideAutoStartPermissionManagerFactory implements Factory<AutoStartPermissionManager> {
  private final OnboardingModule module;

  /**
   * This is held as a Provider rather than an instance, so the invoker is resolved at each get
   * call and not when the factory is constructed.
   */
  private final Provider<ActivityInvoker> activityInvokerProvider;

  public OnboardingModule_ProvideAutoStartPermissionManagerFactory(OnboardingModule module,
      Provider<ActivityInvoker> activityInvokerProvider) {
    this.module = module;
    this.activityInvokerProvider = activityInvokerProvider;
  }

  @Override
  public AutoStartPermissionManager get() {
    return provideAutoStartPermissionManager(module, activityInvokerProvider.get());
  }

  public static OnboardingModule_ProvideAutoStartPermissionManagerFactory create(
      OnboardingModule module, Provider<ActivityInvoker> activityInvokerProvider) {
    return new OnboardingModule_ProvideAutoStartPermissionManagerFactory(module, activityInvokerProvider);
  }

  public static AutoStartPermissionManager provideAutoStartPermissionManager(
      OnboardingModule instance, ActivityInvoker activityInvoker) {
    // A null from the module method becomes a NullPointerException here rather than reaching the
    // caller.
    return Preconditions.checkNotNullFromProvides(instance.provideAutoStartPermissionManager(activityInvoker));
  }
}
