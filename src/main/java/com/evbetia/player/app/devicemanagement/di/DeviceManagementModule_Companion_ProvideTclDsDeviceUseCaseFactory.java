/*
 * Dagger factory for TclDsDeviceUseCase, built from four providers: a TclDsDeviceController, an
 * AudioManager, an ILogger and a CoroutineDispatcher. create() stores the providers, and each
 * get() queries all four in that order and passes the values to
 * DeviceManagementModule.Companion.provideTclDsDeviceUseCase(), whose result must not be null.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceController;
import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceUseCase;
import com.evbetia.player.app.log.ILogger;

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
public final class DeviceManagementModule_Companion_ProvideTclDsDeviceUseCaseFactory implements Factory<TclDsDeviceUseCase> {
  /**
   * The controller comes from its own binding, so the use case shares it only if that binding is
   * scoped.
   */
  private final Provider<TclDsDeviceController> controllerProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DeviceManagementModule_Companion_ProvideTclDsDeviceUseCaseFactory(
      Provider<TclDsDeviceController> controllerProvider,
      Provider<AudioManager> audioManagerProvider, Provider<ILogger> loggerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.controllerProvider = controllerProvider;
    this.audioManagerProvider = audioManagerProvider;
    this.loggerProvider = loggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public TclDsDeviceUseCase get() {
    // All four providers are queried on every call, because this factory keeps no built instance.
    return provideTclDsDeviceUseCase(controllerProvider.get(), audioManagerProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideTclDsDeviceUseCaseFactory create(
      Provider<TclDsDeviceController> controllerProvider,
      Provider<AudioManager> audioManagerProvider, Provider<ILogger> loggerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DeviceManagementModule_Companion_ProvideTclDsDeviceUseCaseFactory(controllerProvider, audioManagerProvider, loggerProvider, ioDispatcherProvider);
  }

  public static TclDsDeviceUseCase provideTclDsDeviceUseCase(TclDsDeviceController controller,
      AudioManager audioManager, ILogger logger, CoroutineDispatcher ioDispatcher) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideTclDsDeviceUseCase(controller, audioManager, logger, ioDispatcher));
  }
}
