/*
 * Dagger factory that builds a DebugLogUploadService from three injected providers: an Api, an
 * ILogger and a CoroutineDispatcher. The component calls create() once with the providers, then
 * calls get() for each request. get() pulls a value from every provider and passes them to
 * newInstance(), the only place the constructor is called.
 */
package com.evbetia.player.app.devicemanagement.data;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.retrofit.Api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class DebugLogUploadService_Factory implements Factory<DebugLogUploadService> {
  private final Provider<Api> apiProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DebugLogUploadService_Factory(Provider<Api> apiProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.apiProvider = apiProvider;
    this.loggerProvider = loggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public DebugLogUploadService get() {
    // The providers are queried in constructor order on every call, and this factory caches
    // nothing.
    return newInstance(apiProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
  }

  public static DebugLogUploadService_Factory create(Provider<Api> apiProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DebugLogUploadService_Factory(apiProvider, loggerProvider, ioDispatcherProvider);
  }

  public static DebugLogUploadService newInstance(Api api, ILogger logger,
      CoroutineDispatcher ioDispatcher) {
    // Static so that generated code can build the service directly from values that are already
    // resolved.
    return new DebugLogUploadService(api, logger, ioDispatcher);
  }
}
