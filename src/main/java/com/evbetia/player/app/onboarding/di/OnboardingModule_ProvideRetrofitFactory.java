/*
 * Supplies Retrofit by resolving an OkHttpClient and passing it to the module's provideRetrofit.
 * The null-checked result is the type the OnboardingRestAPI factory takes as its input.
 */
package com.evbetia.player.app.onboarding.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final OnboardingModule module;

  /**
   * This factory passes only the client to the module and no base URL or converter.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  public OnboardingModule_ProvideRetrofitFactory(OnboardingModule module,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(module, okHttpClientProvider.get());
  }

  public static OnboardingModule_ProvideRetrofitFactory create(OnboardingModule module,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new OnboardingModule_ProvideRetrofitFactory(module, okHttpClientProvider);
  }

  public static Retrofit provideRetrofit(OnboardingModule instance, OkHttpClient okHttpClient) {
    // A null Retrofit from the module ends here as a NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideRetrofit(okHttpClient));
  }
}
