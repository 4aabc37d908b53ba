/*
 * Turns eight separately provided use cases into one DeviceManagementHelper, one provider per
 * use-case type. Construction and create() only store the eight providers, so no use case is built
 * until get() runs. newInstance is the shared final step, and it is also open to callers that
 * already hold all eight instances. Each get() calls the DeviceManagementHelper constructor again,
 * so reusing one helper depends on how this factory is wrapped, not on anything in it.
 */
package com.evbetia.player.app.devicemanagement.domain;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Assembles DeviceManagementHelper from eight use cases. Every get() pulls from all eight
 * providers, so building the helper always resolves every one of them. Any single failure aborts
 * the whole helper.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementHelper_Factory implements Factory<DeviceManagementHelper> {
  // The eight fields are final and set once in the constructor. Their declaration order matches
  // the constructor, but no code reads them by position.
  private final Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider;

  private final Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider;

  private final Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider;

  private final Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider;

  private final Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider;

  private final Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider;

  private final Provider<TclDeviceUseCase> tclDeviceUseCaseProvider;

  private final Provider<TclDsDeviceUseCase> tclDsDeviceUseCaseProvider;

  // The constructor stores references and checks nothing. A null provider is only detected when
  // get() calls it, as a NullPointerException.
  public DeviceManagementHelper_Factory(Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider,
      Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider,
      Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider,
      Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider,
      Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider,
      Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider,
      Provider<TclDeviceUseCase> tclDeviceUseCaseProvider,
      Provider<TclDsDeviceUseCase> tclDsDeviceUseCaseProvider) {
    this.minixDeviceUseCaseProvider = minixDeviceUseCaseProvider;
    this.amazonDeviceUseCaseProvider = amazonDeviceUseCaseProvider;
    this.sonyDeviceUseCaseProvider = sonyDeviceUseCaseProvider;
    this.philipsDeviceUseCaseProvider = philipsDeviceUseCaseProvider;
    this.qbicDeviceUseCaseProvider = qbicDeviceUseCaseProvider;
    this.geniatechDeviceUseCaseProvider = geniatechDeviceUseCaseProvider;
    this.tclDeviceUseCaseProvider = tclDeviceUseCaseProvider;
    this.tclDsDeviceUseCaseProvider = tclDsDeviceUseCaseProvider;
  }

  // Arguments are evaluated left to right, so the providers are asked in the listed order. If the
  // fifth one throws, the first four use cases have already been created, the last three are never
  // requested, and no helper is returned.
  @Override
  public DeviceManagementHelper get() {
    // The order here must match newInstance: minix, amazon, sony, philips, qbic, geniatech, tcl,
    // tclDs. All eight types differ, so a swap fails to compile and cannot silently miswire.
    return newInstance(minixDeviceUseCaseProvider.get(), amazonDeviceUseCaseProvider.get(), sonyDeviceUseCaseProvider.get(), philipsDeviceUseCaseProvider.get(), qbicDeviceUseCaseProvider.get(), geniatechDeviceUseCaseProvider.get(), tclDeviceUseCaseProvider.get(), tclDsDeviceUseCaseProvider.get());
  }

  // create() is the static twin of the constructor and returns a new factory on every call. The
  // providers stay unresolved until get().
  public static DeviceManagementHelper_Factory create(
      Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider,
      Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider,
      Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider,
      Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider,
      Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider,
      Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider,
      Provider<TclDeviceUseCase> tclDeviceUseCaseProvider,
      Provider<TclDsDeviceUseCase> tclDsDeviceUseCaseProvider) {
    return new DeviceManagementHelper_Factory(minixDeviceUseCaseProvider, amazonDeviceUseCaseProvider, sonyDeviceUseCaseProvider, philipsDeviceUseCaseProvider, qbicDeviceUseCaseProvider, geniatechDeviceUseCaseProvider, tclDeviceUseCaseProvider, tclDsDeviceUseCaseProvider);
  }

  // Position, not name, decides which use case lands where in the DeviceManagementHelper
  // constructor.
  public static DeviceManagementHelper newInstance(MinixDeviceUseCase minixDeviceUseCase,
      AmazonDeviceUseCase amazonDeviceUseCase, SonyDeviceUseCase sonyDeviceUseCase,
      PhilipsDeviceUseCase philipsDeviceUseCase, QbicDeviceUseCase qbicDeviceUseCase,
      GeniatechDeviceUseCase geniatechDeviceUseCase, TclDeviceUseCase tclDeviceUseCase,
      TclDsDeviceUseCase tclDsDeviceUseCase) {
    // No null checks on the eight arguments. Whatever reaches newInstance, including null from a
    // direct caller, is passed straight to the constructor.
    return new DeviceManagementHelper(minixDeviceUseCase, amazonDeviceUseCase, sonyDeviceUseCase, philipsDeviceUseCase, qbicDeviceUseCase, geniatechDeviceUseCase, tclDeviceUseCase, tclDsDeviceUseCase);
  }
}
