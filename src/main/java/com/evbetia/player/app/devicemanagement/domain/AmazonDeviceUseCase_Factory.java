/*
 * Builds its use case by direct constructor call from four inputs: a Context, an
 * AmazonDeviceServiceConnector, an ILogger and a CoroutineDispatcher. The four providers are
 * stored when the factory is made and resolved only inside get(), so making the factory creates
 * none of the dependencies. get() passes the resolved values to newInstance, which calls the
 * constructor, so each get() yields a new use case. Callers that already have the four values can
 * call newInstance and skip the providers.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.content.Context;

import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector;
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
public final class AmazonDeviceUseCase_Factory implements Factory<AmazonDeviceUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<AmazonDeviceServiceConnector> serviceConnectorProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public AmazonDeviceUseCase_Factory(Provider<Context> contextProvider,
      Provider<AmazonDeviceServiceConnector> serviceConnectorProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    // Assignments only, with no checks. A null provider surfaces as a NullPointerException on the
    // first get().
    this.contextProvider = contextProvider;
    this.serviceConnectorProvider = serviceConnectorProvider;
    this.loggerProvider = loggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public AmazonDeviceUseCase get() {
    // Providers are resolved left to right in constructor order. If the logger provider throws,
    // the context and connector have already been resolved and the dispatcher is never asked.
    return newInstance(contextProvider.get(), serviceConnectorProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
  }

  public static AmazonDeviceUseCase_Factory create(Provider<Context> contextProvider,
      Provider<AmazonDeviceServiceConnector> serviceConnectorProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    // Builds a new factory on each call and does not touch any provider.
    return new AmazonDeviceUseCase_Factory(contextProvider, serviceConnectorProvider, loggerProvider, ioDispatcherProvider);
  }

  public static AmazonDeviceUseCase newInstance(Context context,
      AmazonDeviceServiceConnector serviceConnector, ILogger logger,
      CoroutineDispatcher ioDispatcher) {
    // Unlike the module provides path in the di package, this path has no non-null check, because
    // a constructor cannot return null.
    return new AmazonDeviceUseCase(context, serviceConnector, logger, ioDispatcher);
  }
}
