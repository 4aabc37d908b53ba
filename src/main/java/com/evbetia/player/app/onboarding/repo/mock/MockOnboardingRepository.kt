/*
 * Builds a real OnboardingRepository wired to in-memory fakes: canned REST responses, a socket
 * client that opens no connection, an in-memory DataStore, and an analytics provider that ignores
 * events.
 */
package com.evbetia.player.app.onboarding.repo.mock

import com.evbetia.player.app.analytics.AnalyticsManager
import com.evbetia.player.app.analytics.AnalyticsProvider
import com.evbetia.player.app.analytics.EventType
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.util.permissions.AutoStartPermissionManager

/**
 * Each instance constructs its own fakes, so no state is shared between instances.
 */
class MockOnboardingRepository : OnboardingRepository(
    restApi = MockOnboardingRestAPI(),
    webSocketClient = MockOnboardingWebSocketClient(),
    dataStore = MockDataStore(),
    analyticsManager = AnalyticsManager(object : AnalyticsProvider {
        override fun logEvent(
            eventType: EventType,
            screenName: String,
            metadata: Map<String, String>
        ) {
            // Mock implementation - do nothing
        }
    }),
    autoStartPermissionManager = AutoStartPermissionManager(null, null, null)
)
