/*
 * Dagger factory that builds a new TclDsAutoStartProvider from three injected providers on every
 * get() call. create() wraps the providers in a factory, and newInstance() calls the constructor
 * directly with values that are already resolved. The qualifier metadata records that a
 * javax.inject.Named qualifier is used among these dependencies.
 */
package com.evbetia.player.util.permissions;

import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class TclDsAutoStartProvider_Factory implements Factory<TclDsAutoStartProvider> {
  public final Provider<DeviceModelProvider> deviceModelProvider;

  public final Provider<TclDsBootApp> bootAppProvider;

  public final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public TclDsAutoStartProvider_Factory(Provider<DeviceModelProvider> deviceModelProvider,
      Provider<TclDsBootApp> bootAppProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.deviceModelProvider = deviceModelProvider;
    this.bootAppProvider = bootAppProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public TclDsAutoStartProvider get() {
    // Each provider is asked for a value on every call, in constructor parameter order; no
    // instance is cached here.
    return newInstance(deviceModelProvider.get(), bootAppProvider.get(), ioDispatcherProvider.get());
  }

  public static TclDsAutoStartProvider_Factory create(
      Provider<DeviceModelProvider> deviceModelProvider, Provider<TclDsBootApp> bootAppProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new TclDsAutoStartProvider_Factory(deviceModelProvider, bootAppProvider, ioDispatcherProvider);
  }

  /**
   * Used when the dependencies are already at hand, bypassing the providers.
   */
  public static TclDsAutoStartProvider newInstance(DeviceModelProvider deviceModelProvider,
      TclDsBootApp bootApp, CoroutineDispatcher ioDispatcher) {
    return new TclDsAutoStartProvider(deviceModelProvider, bootApp, ioDispatcher);
  }
}
