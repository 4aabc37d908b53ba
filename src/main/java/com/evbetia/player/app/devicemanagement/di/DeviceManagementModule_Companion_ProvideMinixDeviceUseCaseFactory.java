/*
 * Builds the MinixDeviceUseCase from seven dependencies. These are the same six the Geniatech
 * factory takes plus a DeviceManagementRepository, which is placed second in the argument list.
 * get() resolves context, repository, logger, root runner, device policy manager, audio manager
 * and dispatcher in that order and passes them by position to the module's companion method. The
 * constructor and create() only keep the providers, so nothing, the repository included, is
 * created until the first get().
 */
package com.evbetia.player.app.devicemanagement.di;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.devicemanagement.domain.MinixDeviceUseCase;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * The context arrives with the ApplicationContext qualifier and the dispatcher with a Named one,
 * which is why both qualifiers appear. The singleton scope is recorded here but not enforced in
 * this class.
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
public final class DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory implements Factory<MinixDeviceUseCase> {
  private final Provider<Context> contextProvider;

  // The repository provider is the one input not shared with the Geniatech factory, and its type
  // comes from the service package rather than from device management's data or domain packages.
  private final Provider<DeviceManagementRepository> repositoryProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<RootCommandRunner> rootCommandRunnerProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory(
      Provider<Context> contextProvider, Provider<DeviceManagementRepository> repositoryProvider,
      Provider<ILogger> loggerProvider, Provider<RootCommandRunner> rootCommandRunnerProvider,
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
    // Because arguments are evaluated left to right, the repository is fetched before the logger
    // and the root runner. An exception while building it therefore stops every later provider
    // from running for that call.
    return provideMinixDeviceUseCase(contextProvider.get(), repositoryProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory create(
      Provider<Context> contextProvider, Provider<DeviceManagementRepository> repositoryProvider,
      Provider<ILogger> loggerProvider, Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory(contextProvider, repositoryProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
  }

  public static MinixDeviceUseCase provideMinixDeviceUseCase(Context context,
      DeviceManagementRepository repository, ILogger logger, RootCommandRunner rootCommandRunner,
      DevicePolicyManager devicePolicyManager, AudioManager audioManager,
      CoroutineDispatcher ioDispatcher) {
    // If the module method returns a null use case, checkNotNullFromProvides turns it into a
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideMinixDeviceUseCase(context, repository, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher));
  }
}
