/*
 * Registers DeviceManagementViewModel with Hilt's view model map through two nested modules.
 * KeyModule, installed in the activity-retained component, adds the class key to the key set.
 * BindsModule, installed in the view model component, binds the concrete view model as a ViewModel
 * under the same class key, so both modules must use the same key.
 */
package com.evbetia.player.app.devicemanagement.presentation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.hilt.codegen.OriginatingElement;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@OriginatingElement(topLevelClass = DeviceManagementViewModel.class)
public final class DeviceManagementViewModel_HiltModules {
  /**
   * The private constructor blocks instantiation, because the class only groups the two modules.
   */
  private DeviceManagementViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DeviceManagementViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean carries no information; what registers the view model is the presence of an
      // entry under its class key.
      return true;
    }
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(DeviceManagementViewModel.class)
    public abstract ViewModel binds(DeviceManagementViewModel viewModel);
  }
}
