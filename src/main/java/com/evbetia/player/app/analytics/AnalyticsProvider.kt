/*
 * Backend contract that records one event with its screen name and metadata.
 */
package com.evbetia.player.app.analytics

interface AnalyticsProvider {
    fun logEvent(
        eventType: EventType,
        screenName: String,
        metadata: Map<String, String>
    )
}
