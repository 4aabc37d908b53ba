/*
 * Dagger factory that constructs a TclDsBootApp from a package-name string and a
 * TclDsDeviceController, resolving both providers again on every get().
 */
package com.evbetia.player.util.permissions;

import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceController;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Both metadata annotations are empty, so no scope or qualifier is recorded for this binding.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class TclDsBootApp_Factory implements Factory<TclDsBootApp> {
  public final Provider<String> packageNameProvider;

  public final Provider<TclDsDeviceController> controllerProvider;

  public TclDsBootApp_Factory(Provider<String> packageNameProvider,
      Provider<TclDsDeviceController> controllerProvider) {
    this.packageNameProvider = packageNameProvider;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public TclDsBootApp get() {
    // The package name is read before the controller, and a new TclDsBootApp is returned on each
    // call.
    return newInstance(packageNameProvider.get(), controllerProvider.get());
  }

  public static TclDsBootApp_Factory create(Provider<String> packageNameProvider,
      Provider<TclDsDeviceController> controllerProvider) {
    return new TclDsBootApp_Factory(packageNameProvider, controllerProvider);
  }

  /**
   * Static entry point that skips the providers and takes the values directly.
   */
  public static TclDsBootApp newInstance(String packageName, TclDsDeviceController controller) {
    return new TclDsBootApp(packageName, controller);
  }
}
