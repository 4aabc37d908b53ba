/*
 * Creates the GeniatechDeviceUseCase from six dependencies: the application Context, an ILogger, a
 * RootCommandRunner, the DevicePolicyManager, the AudioManager and the Named-qualified IO
 * dispatcher. get() resolves them in that order and passes them to the module's companion method,
 * where the use case is actually built. The constructor and create() only store providers, so no
 * dependency is resolved until get().
 */
package com.evbetia.player.app.devicemanagement.di;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.devicemanagement.domain.GeniatechDeviceUseCase;
import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Two qualifiers are listed because the context is taken as ApplicationContext and the dispatcher
 * as a Named binding. The singleton scope is metadata only, and this class keeps no instance.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "dagger.hilt.android.qualifiers.ApplicationContext",
    "javax.inject.Named"
})
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory implements Factory<GeniatechDeviceUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<RootCommandRunner> rootCommandRunnerProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory(
      Provider<Context> contextProvider, Provider<ILogger> loggerProvider,
      Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
    this.rootCommandRunnerProvider = rootCommandRunnerProvider;
    this.devicePolicyManagerProvider = devicePolicyManagerProvider;
    this.audioManagerProvider = audioManagerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public GeniatechDeviceUseCase get() {
    // Each provider is asked again on every call, so the values passed to the module come fresh
    // from their providers each time. Because arguments are evaluated left to right, a failing
    // context or logger provider stops the build before the root runner provider is touched.
    return provideGeniatechDeviceUseCase(contextProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory create(
      Provider<Context> contextProvider, Provider<ILogger> loggerProvider,
      Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory(contextProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
  }

  public static GeniatechDeviceUseCase provideGeniatechDeviceUseCase(Context context,
      ILogger logger, RootCommandRunner rootCommandRunner,
      DevicePolicyManager devicePolicyManager, AudioManager audioManager,
      CoroutineDispatcher ioDispatcher) {
    // checkNotNullFromProvides turns a null use case into a NullPointerException at the point of
    // injection.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideGeniatechDeviceUseCase(context, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher));
  }
}
