/*
 * Hilt module that builds the analytics chain as app-wide singletons. The Firebase instance and
 * the device info provider are passed into AndroidAnalyticsProvider, and AnalyticsManager wraps
 * that provider. Hilt works out the build order from the parameter types and creates each object
 * once, on first request.
 */
package com.evbetia.player.app.di

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.evbetia.player.app.analytics.AnalyticsManager
import com.evbetia.player.app.analytics.AnalyticsProvider
import com.evbetia.player.app.analytics.AndroidAnalyticsProvider
import com.evbetia.player.app.analytics.AndroidDeviceInfoProvider
import com.evbetia.player.app.analytics.DeviceInfoProvider
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class AnalyticsModule {

  @Provides
  @Singleton
  fun provideFirebaseAnalytics(@ApplicationContext context: Context): FirebaseAnalytics {
    // The @ApplicationContext qualifier means this singleton holds the application context rather
    // than a shorter-lived one.
    return FirebaseAnalytics.getInstance(context)
  }

  @Provides @Singleton fun provideDeviceInfoProvider(): DeviceInfoProvider {
    return AndroidDeviceInfoProvider()
  }

  @Provides @Singleton
  fun provideAnalyticsProvider(
    firebaseAnalytics: FirebaseAnalytics,
    deviceInfoProvider: DeviceInfoProvider
  ): AnalyticsProvider {
    return AndroidAnalyticsProvider(firebaseAnalytics, deviceInfoProvider)
  }

  @Provides @Singleton
  fun provideAnalyticsManager(analyticsProvider: AnalyticsProvider): AnalyticsManager {
    return AnalyticsManager(analyticsProvider)
  }
}
