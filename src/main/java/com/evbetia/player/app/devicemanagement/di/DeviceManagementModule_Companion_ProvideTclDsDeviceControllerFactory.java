/*
 * Dagger factory for TclDsDeviceController: each get() takes the application Context from its
 * provider and passes it to DeviceManagementModule.Companion.provideTclDsDeviceController().
 * create() only wraps the provider, and the static provide method can also be called directly with
 * a Context.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.content.Context;

import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceController;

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
public final class DeviceManagementModule_Companion_ProvideTclDsDeviceControllerFactory implements Factory<TclDsDeviceController> {
  private final Provider<Context> contextProvider;

  public DeviceManagementModule_Companion_ProvideTclDsDeviceControllerFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TclDsDeviceController get() {
    // The factory holds no instance, so each call runs the module method again.
    return provideTclDsDeviceController(contextProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideTclDsDeviceControllerFactory create(
      Provider<Context> contextProvider) {
    return new DeviceManagementModule_Companion_ProvideTclDsDeviceControllerFactory(contextProvider);
  }

  public static TclDsDeviceController provideTclDsDeviceController(Context context) {
    // checkNotNullFromProvides throws a NullPointerException when the module returns null.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideTclDsDeviceController(context));
  }
}
