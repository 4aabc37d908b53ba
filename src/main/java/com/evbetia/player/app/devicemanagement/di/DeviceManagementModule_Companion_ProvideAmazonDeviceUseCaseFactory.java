/*
 * Builds an AmazonDeviceUseCase for Dagger from four dependencies: the application Context, an
 * AmazonDeviceServiceConnector, an ILogger and a CoroutineDispatcher with a Named qualifier. get()
 * resolves each provider in that order and hands the values to the module's companion method. The
 * static method does the same for callers that already hold the instances.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.content.Context;

import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector;
import com.evbetia.player.app.devicemanagement.domain.AmazonDeviceUseCase;
import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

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
public final class DeviceManagementModule_Companion_ProvideAmazonDeviceUseCaseFactory implements Factory<AmazonDeviceUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<AmazonDeviceServiceConnector> serviceConnectorProvider;

  private final Provider<ILogger> loggerProvider;

  // The Named qualifier in the metadata goes with this dispatcher dependency, and the
  // ApplicationContext qualifier goes with the context.
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DeviceManagementModule_Companion_ProvideAmazonDeviceUseCaseFactory(
      Provider<Context> contextProvider,
      Provider<AmazonDeviceServiceConnector> serviceConnectorProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.serviceConnectorProvider = serviceConnectorProvider;
    this.loggerProvider = loggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  // Every call asks all four providers for their values before calling the module, so the
  // connector provider is queried each time a use case is built. No use case is kept here despite
  // the singleton scope metadata.
  @Override
  public AmazonDeviceUseCase get() {
    return provideAmazonDeviceUseCase(contextProvider.get(), serviceConnectorProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideAmazonDeviceUseCaseFactory create(
      Provider<Context> contextProvider,
      Provider<AmazonDeviceServiceConnector> serviceConnectorProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DeviceManagementModule_Companion_ProvideAmazonDeviceUseCaseFactory(contextProvider, serviceConnectorProvider, loggerProvider, ioDispatcherProvider);
  }

  public static AmazonDeviceUseCase provideAmazonDeviceUseCase(Context context,
      AmazonDeviceServiceConnector serviceConnector, ILogger logger,
      CoroutineDispatcher ioDispatcher) {
    // If the module returns null, checkNotNullFromProvides rejects it with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideAmazonDeviceUseCase(context, serviceConnector, logger, ioDispatcher));
  }
}
