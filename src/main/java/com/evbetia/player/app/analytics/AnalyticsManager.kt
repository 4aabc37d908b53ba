/*
 * Builds screen-view, button-click and custom events, adds common metadata to each, and hands them
 * to the AnalyticsProvider given at construction. Player id, version and environment are read from
 * AppContext each time an event is sent.
 */
package com.evbetia.player.app.analytics

import com.evbetia.player.app.conf.AppContext
import com.evbetia.util.OsUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AnalyticsManager(
    analyticsProvider: AnalyticsProvider
) {
    /**
     * Nullable; when null, the ?. call below drops events without logging.
     */
    private var provider: AnalyticsProvider? = analyticsProvider

    private fun sendEvent(
        eventType: EventType,
        screenName: String,
        extraParams: Map<String, String> = emptyMap()
    ) {
        // Keys are the enum constant names such as NS_META_PLAYER_ID, not their paramName values;
        // in the merge below, a same-named key from extraParams replaces the default.
        val defaultParams = mutableMapOf<String, String>()
        defaultParams[EventParamKey.NS_META_PLAYER_VERSION.name] = getPlayerVersion()
        defaultParams[EventParamKey.NS_META_EVENT_TIMESTAMP.name] = getCurrentUtcTimestamp()
        defaultParams[EventParamKey.NS_META_PLAYER_ID.name] = getPlayerId()
        defaultParams[EventParamKey.NS_META_OS_FAMILY.name] = OsUtil.getOsFamily().name
        defaultParams[EventParamKey.NS_META_ENVIRONMENT.name] = getEnv()

        // Merge with custom params
        val metadata = defaultParams + extraParams

        provider?.logEvent(eventType, screenName, metadata)
    }

    fun sendScreenView(screenName: String) {
        sendEvent(EventType.NS_SCREEN_VIEW, screenName)
    }

    fun sendButtonClick(screenName: String, buttonName: String) {
        sendEvent(
            EventType.NS_BUTTON_CLICK,
            screenName,
            mapOf(EventParamKey.NS_BUTTON_NAME.name to buttonName)
        )
    }

    fun sendCustomEvent(eventType: EventType, screenName: String, customParams: Map<String, String>) {
        sendEvent(eventType, screenName, customParams)
    }

    private fun getCurrentUtcTimestamp(): String {
        // A new formatter is made per call; the output is UTC to the second with a literal Z, in
        // the form yyyy-MM-ddTHH:mm:ssZ.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun getPlayerId(): String {
        return AppContext.getInstance().playerInfo.playerId
    }

    private fun getPlayerVersion(): String {
        return AppContext.getInstance().playerInfo.playerVersion
    }

    private fun getEnv(): String {
        return AppContext.getInstance().envConf.getProfileConf().envProfile.profileId
    }
}
