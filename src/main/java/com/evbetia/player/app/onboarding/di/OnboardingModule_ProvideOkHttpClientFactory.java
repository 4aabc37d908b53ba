/*
 * Produces an OkHttpClient from a logging interceptor. get resolves the interceptor from its
 * provider, hands it to the module's provideOkHttpClient, and null-checks the client. The Retrofit
 * and web socket factories in this package both take an OkHttpClient as input.
 */
package com.evbetia.player.app.onboarding.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final OnboardingModule module;

  /**
   * The interceptor is resolved on each get call, so it is requested every time a client is built
   * and not once when the factory is made.
   */
  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  public OnboardingModule_ProvideOkHttpClientFactory(OnboardingModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    this.module = module;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(module, loggingInterceptorProvider.get());
  }

  public static OnboardingModule_ProvideOkHttpClientFactory create(OnboardingModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    return new OnboardingModule_ProvideOkHttpClientFactory(module, loggingInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(OnboardingModule instance,
      HttpLoggingInterceptor loggingInterceptor) {
    return Preconditions.checkNotNullFromProvides(instance.provideOkHttpClient(loggingInterceptor));
  }
}
