/*
 * Supplies AmazonDeviceServiceConnectorImpl to Dagger. The factory keeps providers for the
 * application Context and the logger, and each get pulls a fresh value from both and constructs a
 * new connector. The scope metadata is empty, so nothing caches the result. create wraps the
 * providers, and newInstance builds a connector directly from ready values.
 */
package com.evbetia.player.app.devicemanagement.data;

import android.content.Context;

import com.evbetia.player.app.log.ILogger;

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
    "rawtypes"
})
public final class AmazonDeviceServiceConnectorImpl_Factory implements Factory<AmazonDeviceServiceConnectorImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<ILogger> loggerProvider;

  public AmazonDeviceServiceConnectorImpl_Factory(Provider<Context> contextProvider,
      Provider<ILogger> loggerProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public AmazonDeviceServiceConnectorImpl get() {
    // The providers are resolved at call time rather than in the constructor, so dependencies are
    // fetched only when a connector is requested.
    return newInstance(contextProvider.get(), loggerProvider.get());
  }

  public static AmazonDeviceServiceConnectorImpl_Factory create(
      Provider<Context> contextProvider, Provider<ILogger> loggerProvider) {
    return new AmazonDeviceServiceConnectorImpl_Factory(contextProvider, loggerProvider);
  }

  public static AmazonDeviceServiceConnectorImpl newInstance(Context context, ILogger logger) {
    return new AmazonDeviceServiceConnectorImpl(context, logger);
  }
}
