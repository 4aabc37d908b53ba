/*
 * Sends events to Firebase Analytics, naming each by its EventType constant name and adding the
 * screen name and device details from DeviceInfoProvider to the parameter bundle.
 */
package com.evbetia.player.app.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder

class AndroidAnalyticsProvider(
    private val firebaseAnalytics: FirebaseAnalytics,
    private val deviceInfoProvider: DeviceInfoProvider
) : AnalyticsProvider {

    override fun logEvent(eventType: EventType, screenName: String, metadata: Map<String, String>) {
        val eventName = eventType.name
        val params: Bundle = ParametersBuilder()
            .apply {
                param(EventParamKey.NS_SCREEN_NAME.name, screenName)
                param(EventParamKey.NS_META_OS_NAME.name, deviceInfoProvider.getOsName())
                param(EventParamKey.NS_META_OS_VERSION.name, deviceInfoProvider.getOsVersion())
                param(
                    EventParamKey.NS_META_DEVICE_MODEL.name,
                    deviceInfoProvider.getDeviceModel()
                )
                // Added last, so a metadata entry whose key matches the screen name or a device
                // key replaces that value in the bundle.
                metadata.forEach { (key, value) ->
                    param(key, value)
                }
            }
            .bundle
        firebaseAnalytics.logEvent(eventName, params)
    }
}
