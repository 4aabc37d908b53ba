/*
 * Builds DeviceManagementViewModel instances for Dagger. Each get() call pulls a helper, a logger
 * and a coroutine dispatcher from three providers and passes them to newInstance, which calls the
 * view model constructor. create() only wraps the providers in a new factory.
 */
package com.evbetia.player.app.devicemanagement.presentation;

import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper;
import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Empty scope metadata marks the binding as unscoped, so every get() builds a fresh view model.
 * The qualifier metadata records that a javax.inject.Named qualifier sits on one of the injected
 * dependencies.
 */
@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DeviceManagementViewModel_Factory implements Factory<DeviceManagementViewModel> {
  private final Provider<DeviceManagementHelper> deviceManagementHelperProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DeviceManagementViewModel_Factory(
      Provider<DeviceManagementHelper> deviceManagementHelperProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.deviceManagementHelperProvider = deviceManagementHelperProvider;
    this.loggerProvider = loggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public DeviceManagementViewModel get() {
    // The providers are queried on every call, so each new view model gets whatever they yield at
    // that moment rather than values captured when the factory was built.
    return newInstance(deviceManagementHelperProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
  }

  public static DeviceManagementViewModel_Factory create(
      Provider<DeviceManagementHelper> deviceManagementHelperProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DeviceManagementViewModel_Factory(deviceManagementHelperProvider, loggerProvider, ioDispatcherProvider);
  }

  public static DeviceManagementViewModel newInstance(DeviceManagementHelper deviceManagementHelper,
      ILogger logger, CoroutineDispatcher ioDispatcher) {
    return new DeviceManagementViewModel(deviceManagementHelper, logger, ioDispatcher);
  }
}
