/*
 * Builds its use case by passing an AudioManager and a CoroutineDispatcher straight to the
 * constructor. It takes the same two inputs as the module-based factory in the di package, but it
 * calls the constructor directly and skips the non-null check. Both providers are stored on
 * construction and asked again on every get().
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.media.AudioManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TclDeviceUseCase_Factory implements Factory<TclDeviceUseCase> {
  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public TclDeviceUseCase_Factory(Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.audioManagerProvider = audioManagerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public TclDeviceUseCase get() {
    // The audio manager is resolved before the dispatcher. If it throws, the dispatcher provider
    // is never asked.
    return newInstance(audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static TclDeviceUseCase_Factory create(Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    // This factory holds providers, so create() returns a new factory each time instead of a
    // shared holder instance.
    return new TclDeviceUseCase_Factory(audioManagerProvider, ioDispatcherProvider);
  }

  public static TclDeviceUseCase newInstance(AudioManager audioManager,
      CoroutineDispatcher ioDispatcher) {
    // No null checks. A direct caller can pass null without error here.
    return new TclDeviceUseCase(audioManager, ioDispatcher);
  }
}
