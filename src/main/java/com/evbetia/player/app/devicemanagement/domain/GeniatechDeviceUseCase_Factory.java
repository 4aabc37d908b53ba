/*
 * Builds its use case from six inputs: a Context, an ILogger, a RootCommandRunner, a
 * DevicePolicyManager, an AudioManager and a CoroutineDispatcher. It has the same shape as the
 * seven-input factory in this package, minus the DeviceManagementRepository. The providers are
 * kept unresolved until get(). get() resolves them in constructor order and passes them to
 * newInstance, so every call constructs a new use case with freshly requested dependencies.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.log.ILogger;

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
public final class GeniatechDeviceUseCase_Factory implements Factory<GeniatechDeviceUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<ILogger> loggerProvider;

  // Like every provider here, this one is asked on each get(). Any sharing of one command runner
  // across use cases depends on its binding, not on this factory.
  private final Provider<RootCommandRunner> rootCommandRunnerProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  // Stores the six providers unchecked. Because the six parameter types all differ, passing them
  // in the wrong order fails to compile rather than wiring the wrong dependency.
  public GeniatechDeviceUseCase_Factory(Provider<Context> contextProvider,
      Provider<ILogger> loggerProvider, Provider<RootCommandRunner> rootCommandRunnerProvider,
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
    // Resolution runs left to right. For example, if the DevicePolicyManager provider throws, the
    // context, logger and command runner are already resolved, while the audio manager and
    // dispatcher providers are never called.
    return newInstance(contextProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static GeniatechDeviceUseCase_Factory create(Provider<Context> contextProvider,
      Provider<ILogger> loggerProvider, Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    // Returns a new factory per call and leaves the providers unresolved.
    return new GeniatechDeviceUseCase_Factory(contextProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
  }

  public static GeniatechDeviceUseCase newInstance(Context context, ILogger logger,
      RootCommandRunner rootCommandRunner, DevicePolicyManager devicePolicyManager,
      AudioManager audioManager, CoroutineDispatcher ioDispatcher) {
    // Plain constructor call with no null checks. A direct caller passing null gets no error here.
    return new GeniatechDeviceUseCase(context, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher);
  }
}
