/*
 * Supplies its use case through DeviceManagementModule.Companion, feeding the module method an
 * AudioManager and a CoroutineDispatcher taken from two stored providers. Neither provider is
 * called until get(), and get() asks both again on every call. provideTclDeviceUseCase is the
 * static path for callers that already hold both values. The package also has a constructor-based
 * factory for the same type that takes the same two inputs.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.domain.TclDeviceUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory implements Factory<TclDeviceUseCase> {
  // Resolved once per get(), not once per factory, so whether the same AudioManager comes back
  // depends on that provider's own binding.
  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  // Only stores the references and runs no null check, so a null provider fails at the first get()
  // rather than here.
  public DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory(
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.audioManagerProvider = audioManagerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public TclDeviceUseCase get() {
    // Java evaluates arguments left to right, so the audio manager is resolved before the
    // dispatcher. If the first provider throws, the second is never asked.
    return provideTclDeviceUseCase(audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory create(
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    // This factory holds providers, so unlike the parameterless factories it cannot share one
    // instance, and each create() builds a new one.
    return new DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory(audioManagerProvider, ioDispatcherProvider);
  }

  public static TclDeviceUseCase provideTclDeviceUseCase(AudioManager audioManager,
      CoroutineDispatcher ioDispatcher) {
    // Throws NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideTclDeviceUseCase(audioManager, ioDispatcher));
  }
}
