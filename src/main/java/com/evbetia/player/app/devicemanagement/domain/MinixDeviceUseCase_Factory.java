/*
 * Builds its use case from seven inputs: a Context, a DeviceManagementRepository, an ILogger, a
 * RootCommandRunner, a DevicePolicyManager, an AudioManager and a CoroutineDispatcher. That is the
 * most inputs of the single use-case factories in this package. Creating the factory only stores
 * the seven providers. Each get() resolves all seven in constructor order and hands them to
 * newInstance, so each call yields a new use case. It is the only factory here that depends on
 * DeviceManagementRepository.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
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
public final class MinixDeviceUseCase_Factory implements Factory<MinixDeviceUseCase> {
  private final Provider<Context> contextProvider;

  // The repository type lives in a service package rather than the devicemanagement data package
  // the command runner comes from, so this factory reaches into both.
  private final Provider<DeviceManagementRepository> repositoryProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<RootCommandRunner> rootCommandRunnerProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  // The constructor assigns the seven fields and checks nothing. A null provider shows up only as
  // a NullPointerException on the first get().
  public MinixDeviceUseCase_Factory(Provider<Context> contextProvider,
      Provider<DeviceManagementRepository> repositoryProvider, Provider<ILogger> loggerProvider,
      Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.loggerProvider = loggerProvider;
    this.rootCommandRunnerProvider = rootCommandRunnerProvider;
    this.devicePolicyManagerProvider = devicePolicyManagerProvider;
    this.audioManagerProvider = audioManagerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public MinixDeviceUseCase get() {
    // Arguments are evaluated left to right. If the repository provider throws, only the context
    // has been resolved, and the logger, command runner, policy manager, audio manager and
    // dispatcher providers are never called.
    return newInstance(contextProvider.get(), repositoryProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static MinixDeviceUseCase_Factory create(Provider<Context> contextProvider,
      Provider<DeviceManagementRepository> repositoryProvider, Provider<ILogger> loggerProvider,
      Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    // Builds a separate factory on each call. The seven parameter types are distinct, so a
    // misordered call does not compile.
    return new MinixDeviceUseCase_Factory(contextProvider, repositoryProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
  }

  public static MinixDeviceUseCase newInstance(Context context,
      DeviceManagementRepository repository, ILogger logger, RootCommandRunner rootCommandRunner,
      DevicePolicyManager devicePolicyManager, AudioManager audioManager,
      CoroutineDispatcher ioDispatcher) {
    // No null checks. Values supplied directly, null included, go straight into the constructor.
    return new MinixDeviceUseCase(context, repository, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher);
  }
}
