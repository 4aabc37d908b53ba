/*
 * Hands Dagger an AudioManager by passing the application Context to the module's companion method
 * on each get(). The scope metadata is empty, so the binding is unscoped and nothing is reused
 * between calls.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.content.Context;
import android.media.AudioManager;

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
public final class DeviceManagementModule_Companion_ProvideAudioManagerFactory implements Factory<AudioManager> {
  private final Provider<Context> contextProvider;

  public DeviceManagementModule_Companion_ProvideAudioManagerFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioManager get() {
    return provideAudioManager(contextProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideAudioManagerFactory create(
      Provider<Context> contextProvider) {
    return new DeviceManagementModule_Companion_ProvideAudioManagerFactory(contextProvider);
  }

  public static AudioManager provideAudioManager(Context context) {
    // Unlike the Preconditions-wrapped providers, this return is not null-checked, so whatever the
    // module method returns, including null, reaches the injection site unchanged.
    return DeviceManagementModule.Companion.provideAudioManager(context);
  }
}
