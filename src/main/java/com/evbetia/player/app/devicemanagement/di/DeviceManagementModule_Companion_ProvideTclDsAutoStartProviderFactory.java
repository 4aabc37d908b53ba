/*
 * Dagger factory that supplies the VendorAutoStartProvider binding by passing a
 * TclDsAutoStartProvider to DeviceManagementModule.Companion.provideTclDsAutoStartProvider().
 * create() stores the provider, and each get() fetches a fresh TclDsAutoStartProvider value and
 * hands it to the static method, which rejects a null result.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.util.permissions.TclDsAutoStartProvider;
import com.evbetia.player.util.permissions.VendorAutoStartProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The Singleton scope is recorded here, but this factory itself keeps no instance between get()
 * calls.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DeviceManagementModule_Companion_ProvideTclDsAutoStartProviderFactory implements Factory<VendorAutoStartProvider> {
  private final Provider<TclDsAutoStartProvider> providerProvider;

  public DeviceManagementModule_Companion_ProvideTclDsAutoStartProviderFactory(
      Provider<TclDsAutoStartProvider> providerProvider) {
    this.providerProvider = providerProvider;
  }

  @Override
  public VendorAutoStartProvider get() {
    // The provider is queried on every call, so whether the same TclDsAutoStartProvider comes back
    // depends on that provider's own scope.
    return provideTclDsAutoStartProvider(providerProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideTclDsAutoStartProviderFactory create(
      Provider<TclDsAutoStartProvider> providerProvider) {
    return new DeviceManagementModule_Companion_ProvideTclDsAutoStartProviderFactory(providerProvider);
  }

  public static VendorAutoStartProvider provideTclDsAutoStartProvider(
      TclDsAutoStartProvider provider) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideTclDsAutoStartProvider(provider));
  }
}
