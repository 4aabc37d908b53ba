/*
 * Assembles the DeviceManagementHelper from seven vendor use cases: Minix, Amazon, Sony, Philips,
 * Qbic, Geniatech and TCL. get() resolves the seven providers in that fixed order and passes the
 * results by position to the module's companion method. Building a helper therefore forces every
 * use case provider to produce a value first, along with whatever those use cases need in turn,
 * such as the Amazon use case's service connector. The static method takes ready instances, and
 * create() only stores the providers.
 */
package com.evbetia.player.app.devicemanagement.di;

import com.evbetia.player.app.devicemanagement.domain.AmazonDeviceUseCase;
import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper;
import com.evbetia.player.app.devicemanagement.domain.GeniatechDeviceUseCase;
import com.evbetia.player.app.devicemanagement.domain.MinixDeviceUseCase;
import com.evbetia.player.app.devicemanagement.domain.PhilipsDeviceUseCase;
import com.evbetia.player.app.devicemanagement.domain.QbicDeviceUseCase;
import com.evbetia.player.app.devicemanagement.domain.SonyDeviceUseCase;
import com.evbetia.player.app.devicemanagement.domain.TclDeviceUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The scope metadata is singleton, but the factory itself holds no helper, so repeated get() calls
 * produce a new helper each time unless the surrounding provider caches it.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideDeviceManagementHelperFactory implements Factory<DeviceManagementHelper> {
  private final Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider;

  private final Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider;

  private final Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider;

  private final Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider;

  private final Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider;

  private final Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider;

  private final Provider<TclDeviceUseCase> tclDeviceUseCaseProvider;

  // The seven providers are stored as given and none is resolved until get(), so constructing this
  // factory creates no use case.
  public DeviceManagementModule_Companion_ProvideDeviceManagementHelperFactory(
      Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider,
      Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider,
      Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider,
      Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider,
      Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider,
      Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider,
      Provider<TclDeviceUseCase> tclDeviceUseCaseProvider) {
    this.minixDeviceUseCaseProvider = minixDeviceUseCaseProvider;
    this.amazonDeviceUseCaseProvider = amazonDeviceUseCaseProvider;
    this.sonyDeviceUseCaseProvider = sonyDeviceUseCaseProvider;
    this.philipsDeviceUseCaseProvider = philipsDeviceUseCaseProvider;
    this.qbicDeviceUseCaseProvider = qbicDeviceUseCaseProvider;
    this.geniatechDeviceUseCaseProvider = geniatechDeviceUseCaseProvider;
    this.tclDeviceUseCaseProvider = tclDeviceUseCaseProvider;
  }

  @Override
  public DeviceManagementHelper get() {
    // Java evaluates these provider calls left to right. A failure in an earlier use case, for
    // example the Amazon one, stops construction before later providers such as Sony or TCL are
    // asked.
    return provideDeviceManagementHelper(minixDeviceUseCaseProvider.get(), amazonDeviceUseCaseProvider.get(), sonyDeviceUseCaseProvider.get(), philipsDeviceUseCaseProvider.get(), qbicDeviceUseCaseProvider.get(), geniatechDeviceUseCaseProvider.get(), tclDeviceUseCaseProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideDeviceManagementHelperFactory create(
      Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider,
      Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider,
      Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider,
      Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider,
      Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider,
      Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider,
      Provider<TclDeviceUseCase> tclDeviceUseCaseProvider) {
    return new DeviceManagementModule_Companion_ProvideDeviceManagementHelperFactory(minixDeviceUseCaseProvider, amazonDeviceUseCaseProvider, sonyDeviceUseCaseProvider, philipsDeviceUseCaseProvider, qbicDeviceUseCaseProvider, geniatechDeviceUseCaseProvider, tclDeviceUseCaseProvider);
  }

  // Builds the helper directly from use cases that already exist, without going through the
  // providers, and applies the same null check.
  public static DeviceManagementHelper provideDeviceManagementHelper(
      MinixDeviceUseCase minixDeviceUseCase, AmazonDeviceUseCase amazonDeviceUseCase,
      SonyDeviceUseCase sonyDeviceUseCase, PhilipsDeviceUseCase philipsDeviceUseCase,
      QbicDeviceUseCase qbicDeviceUseCase, GeniatechDeviceUseCase geniatechDeviceUseCase,
      TclDeviceUseCase tclDeviceUseCase) {
    // If the module method returns a null helper, checkNotNullFromProvides throws a
    // NullPointerException rather than letting null be injected.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideDeviceManagementHelper(minixDeviceUseCase, amazonDeviceUseCase, sonyDeviceUseCase, philipsDeviceUseCase, qbicDeviceUseCase, geniatechDeviceUseCase, tclDeviceUseCase));
  }
}
