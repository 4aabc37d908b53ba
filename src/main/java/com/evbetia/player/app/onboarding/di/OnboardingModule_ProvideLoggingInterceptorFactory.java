/*
 * Supplies an OkHttp HttpLoggingInterceptor by delegating to
 * OnboardingModule.provideLoggingInterceptor. The OkHttpClient factory in this package takes this
 * type as its input.
 */
package com.evbetia.player.app.onboarding.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.logging.HttpLoggingInterceptor;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideLoggingInterceptorFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public HttpLoggingInterceptor get() {
    // No dependency is resolved here, because the module method takes no arguments and is invoked
    // again on each call.
    return provideLoggingInterceptor(module);
  }

  public static OnboardingModule_ProvideLoggingInterceptorFactory create(OnboardingModule module) {
    return new OnboardingModule_ProvideLoggingInterceptorFactory(module);
  }

  public static HttpLoggingInterceptor provideLoggingInterceptor(OnboardingModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideLoggingInterceptor());
  }
}
