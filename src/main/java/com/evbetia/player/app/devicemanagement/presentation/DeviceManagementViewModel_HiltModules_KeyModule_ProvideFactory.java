/*
 * Dagger factory for the KeyModule key-set entry. get() and the static provide() both forward to
 * KeyModule.provide(), and create() hands out one shared instance, since the factory keeps no
 * state.
 */
package com.evbetia.player.app.devicemanagement.presentation;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DeviceManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DeviceManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DeviceManagementViewModel_HiltModules.KeyModule.provide();
  }

  // The nested holder class delays building the shared instance until create() first touches it,
  // following Java's class-initialization rules.
  public static final class InstanceHolder {
    public static final DeviceManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeviceManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
