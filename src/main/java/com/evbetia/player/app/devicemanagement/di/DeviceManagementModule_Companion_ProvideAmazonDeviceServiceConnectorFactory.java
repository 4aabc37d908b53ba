/*
 * Supplies an AmazonDeviceServiceConnector to Dagger by taking the application Context and the
 * ILogger from their providers and passing both to the module's companion provider method.
 * Instances come through get() on a factory built by create(), or directly through the static
 * method when the caller already holds both dependencies.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.content.Context;

import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector;
import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The singleton scope is recorded here as metadata only; this class keeps no instance, so every
 * get() builds a fresh connector unless whatever holds this factory caches it.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideAmazonDeviceServiceConnectorFactory implements Factory<AmazonDeviceServiceConnector> {
  private final Provider<Context> contextProvider;

  private final Provider<ILogger> loggerProvider;

  public DeviceManagementModule_Companion_ProvideAmazonDeviceServiceConnectorFactory(
      Provider<Context> contextProvider, Provider<ILogger> loggerProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public AmazonDeviceServiceConnector get() {
    return provideAmazonDeviceServiceConnector(contextProvider.get(), loggerProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideAmazonDeviceServiceConnectorFactory create(
      Provider<Context> contextProvider, Provider<ILogger> loggerProvider) {
    return new DeviceManagementModule_Companion_ProvideAmazonDeviceServiceConnectorFactory(contextProvider, loggerProvider);
  }

  public static AmazonDeviceServiceConnector provideAmazonDeviceServiceConnector(Context context,
      ILogger logger) {
    // If the module method returns null, checkNotNullFromProvides throws a NullPointerException
    // instead of letting null be injected.
    return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideAmazonDeviceServiceConnector(context, logger));
  }
}
