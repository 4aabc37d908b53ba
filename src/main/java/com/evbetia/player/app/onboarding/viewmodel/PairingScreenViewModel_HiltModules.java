/*
 * Registers PairingScreenViewModel with Hilt's view-model map using two modules that share the
 * same class key. The first adds the class to a key set in the activity-retained component. The
 * second binds the instance into a ViewModel map in the view-model component.
 */
package com.evbetia.player.app.onboarding.viewmodel;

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

@OriginatingElement(
    topLevelClass = PairingScreenViewModel.class
)
public final class PairingScreenViewModel_HiltModules {
  private PairingScreenViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PairingScreenViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean itself is not meaningful; what matters is that an entry exists under the
      // PairingScreenViewModel class key.
      return true;
    }
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PairingScreenViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PairingScreenViewModel vm);
  }
}
