/*
 * Supplies OnboardingWebSocketClient objects to Dagger. It holds providers for an OkHttpClient, a
 * Gson instance and a CoroutineScope, and each get() takes one value from each and passes them to
 * newInstance, which calls the client constructor. Nothing is cached, so each get() creates a
 * separate client object.
 */
package com.evbetia.player.app.onboarding.repo;

import com.google.gson.Gson;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class OnboardingWebSocketClient_Factory implements Factory<OnboardingWebSocketClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<CoroutineScope> externalScopeProvider;

  public OnboardingWebSocketClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineScope> externalScopeProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
    this.externalScopeProvider = externalScopeProvider;
  }

  @Override
  public OnboardingWebSocketClient get() {
    // Providers are called in the order HTTP client, Gson, scope; a provider that throws stops
    // construction before any client exists.
    return newInstance(okHttpClientProvider.get(), gsonProvider.get(), externalScopeProvider.get());
  }

  public static OnboardingWebSocketClient_Factory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineScope> externalScopeProvider) {
    return new OnboardingWebSocketClient_Factory(okHttpClientProvider, gsonProvider, externalScopeProvider);
  }

  // Lets code that already holds the three dependencies build a client directly, without going
  // through providers.
  public static OnboardingWebSocketClient newInstance(OkHttpClient okHttpClient, Gson gson,
      CoroutineScope externalScope) {
    return new OnboardingWebSocketClient(okHttpClient, gson, externalScope);
  }
}
