/*
 * Gives Dagger a DevicePolicyManager by passing the application Context from its provider to the
 * module's companion method on every get(). The empty scope metadata makes the binding unscoped,
 * so nothing here is reused between calls.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory implements Factory<DevicePolicyManager> {
  private final Provider<Context> contextProvider;

  public DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DevicePolicyManager get() {
    return provideDevicePolicyManager(contextProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory create(
      Provider<Context> contextProvider) {
    return new DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory(contextProvider);
  }

  public static DevicePolicyManager provideDevicePolicyManager(Context context) {
    // No null check wraps this call, unlike the Preconditions-guarded providers, so a null from
    // the module method passes straight through to the code it is injected into.
    return DeviceManagementModule.Companion.provideDevicePolicyManager(context);
  }
}
