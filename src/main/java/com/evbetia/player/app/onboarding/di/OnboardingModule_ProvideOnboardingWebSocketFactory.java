/*
 * Builds the OnboardingWebSocketClient from three inputs: an OkHttpClient, a Gson and a
 * CoroutineScope. Each is pulled from its provider on every get call and passed to the module's
 * provideOnboardingWebSocket. The returned client is null-checked and is one of the inputs the
 * repository factory consumes.
 */
package com.evbetia.player.app.onboarding.di;

import com.google.gson.Gson;
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideOnboardingWebSocketFactory implements Factory<OnboardingWebSocketClient> {
  private final OnboardingModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  /**
   * The scope is a plain CoroutineScope with no qualifier, the same type that
   * provideApplicationScope returns.
   */
  private final Provider<CoroutineScope> scopeProvider;

  public OnboardingModule_ProvideOnboardingWebSocketFactory(OnboardingModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public OnboardingWebSocketClient get() {
    // The arguments resolve left to right (client, Gson, scope), so the OkHttpClient is obtained
    // before Gson and the scope are requested.
    return provideOnboardingWebSocket(module, okHttpClientProvider.get(), gsonProvider.get(), scopeProvider.get());
  }

  public static OnboardingModule_ProvideOnboardingWebSocketFactory create(OnboardingModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new OnboardingModule_ProvideOnboardingWebSocketFactory(module, okHttpClientProvider, gsonProvider, scopeProvider);
  }

  public static OnboardingWebSocketClient provideOnboardingWebSocket(OnboardingModule instance,
      OkHttpClient okHttpClient, Gson gson, CoroutineScope scope) {
    return Preconditions.checkNotNullFromProvides(instance.provideOnboardingWebSocket(okHttpClient, gson, scope));
  }
}
