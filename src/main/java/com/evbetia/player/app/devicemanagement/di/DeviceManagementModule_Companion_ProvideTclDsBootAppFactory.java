/*
 * Dagger factory for TclDsBootApp: it takes an application Context and a TclDsDeviceController
 * from their providers and passes both to DeviceManagementModule.Companion.provideTclDsBootApp().
 * create() stores the two providers, and each get() queries them in that order and returns the
 * module's result after a null check.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.content.Context;

import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceController;
import com.evbetia.player.util.permissions.TclDsBootApp;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Singleton scope is recorded for the component, and the Context input carries the
 * ApplicationContext qualifier.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class DeviceManagementModule_Companion_ProvideTclDsBootAppFactory implements Factory<TclDsBootApp> {
  private final Provider<Context> contextProvider;

  private final Provider<TclDsDeviceController> controllerProvider;

  public DeviceManagementModule_Companion_ProvideTclDsBootAppFactory(
      Provider<Context> contextProvider, Provider<TclDsDeviceController> controllerProvider) {
    this.contextProvider = contextProvider;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public TclDsBootApp get() {
    // Both providers are queried on every call, since this factory keeps nothing between calls.
    return provideTclDsBootApp(contextProvider.get(), controllerProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideTclDsBootAppFactory create(
      Provider<Context> contextProvider, Provider<TclDsDeviceController> controllerProvider) {
    return new DeviceManagementModule_Companion_ProvideTclDsBootAppFactory(contextProvider, controllerProvider);
  }

  public static TclDsBootApp provideTclDsBootApp(Context context,
      TclDsDeviceController controller) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, rather
    // than passing null on to the dependants.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideTclDsBootApp(context, controller));
  }
}
