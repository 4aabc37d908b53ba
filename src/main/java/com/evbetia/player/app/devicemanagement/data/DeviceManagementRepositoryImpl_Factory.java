/*
 * Builds DeviceManagementRepositoryImpl for Dagger from three providers: the application Context,
 * the logger and a CoroutineDispatcher for I/O work. Each get asks every provider for its current
 * value and passes the values to the constructor in the order context, logger, dispatcher. The
 * Singleton scope metadata marks the binding for one shared instance, but this class does no
 * caching itself and constructs anew on every get.
 */
package com.evbetia.player.app.devicemanagement.data;

import android.content.Context;

import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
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
    "rawtypes"
})
public final class DeviceManagementRepositoryImpl_Factory implements Factory<DeviceManagementRepositoryImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<ILogger> loggerProvider;

  // The Named entry in the qualifier metadata means this dispatcher binding is chosen by a @Named
  // qualifier.
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public DeviceManagementRepositoryImpl_Factory(Provider<Context> contextProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public DeviceManagementRepositoryImpl get() {
    return newInstance(contextProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
  }

  public static DeviceManagementRepositoryImpl_Factory create(
      Provider<Context> contextProvider, Provider<ILogger> loggerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new DeviceManagementRepositoryImpl_Factory(contextProvider, loggerProvider, ioDispatcherProvider);
  }

  public static DeviceManagementRepositoryImpl newInstance(Context context, ILogger logger,
      CoroutineDispatcher ioDispatcher) {
    return new DeviceManagementRepositoryImpl(context, logger, ioDispatcher);
  }
}
