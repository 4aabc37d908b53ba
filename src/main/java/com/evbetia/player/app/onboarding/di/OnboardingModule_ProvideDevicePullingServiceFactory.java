/*
 * Supplies a DevicePullingService to a Dagger object graph by asking OnboardingModule to build one
 * from an IDeviceRepository. Each get() resolves the repository provider and passes the result to
 * the static provideDevicePullingService, which rejects a null service from the module. The static
 * create method is the construction path the graph uses.
 */
package com.evbetia.player.app.onboarding.di;

import com.evbetia.player.app.service.device.DevicePullingService;
import com.evbetia.player.app.service.device.IDeviceRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideDevicePullingServiceFactory implements Factory<DevicePullingService> {
  private final OnboardingModule module;

  private final Provider<IDeviceRepository> iDeviceRepositoryProvider;

  public OnboardingModule_ProvideDevicePullingServiceFactory(OnboardingModule module,
      Provider<IDeviceRepository> iDeviceRepositoryProvider) {
    this.module = module;
    this.iDeviceRepositoryProvider = iDeviceRepositoryProvider;
  }

  @Override
  public DevicePullingService get() {
    // The repository is fetched from its provider on every call, so whether it is shared depends
    // on how that provider is scoped.
    return provideDevicePullingService(module, iDeviceRepositoryProvider.get());
  }

  public static OnboardingModule_ProvideDevicePullingServiceFactory create(OnboardingModule module,
      Provider<IDeviceRepository> iDeviceRepositoryProvider) {
    return new OnboardingModule_ProvideDevicePullingServiceFactory(module, iDeviceRepositoryProvider);
  }

  public static DevicePullingService provideDevicePullingService(OnboardingModule module,
      IDeviceRepository iDeviceRepository) {
    // Throws NullPointerException if the module method returns null, because a provided value must
    // never be null.
    return Preconditions.checkNotNullFromProvides(module.provideDevicePullingService(iDeviceRepository));
  }
}
