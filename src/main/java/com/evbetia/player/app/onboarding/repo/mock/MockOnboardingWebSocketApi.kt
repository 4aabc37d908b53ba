package com.evbetia.player.app.onboarding.repo.mock

import com.evbetia.player.app.onboarding.repo.api.OnboardingWebSocketApi

/**
 * Mock implementation of OnboardingWebSocketApi.
 * This mock does not create any actual WebSocket connections.
 */
class MockOnboardingWebSocketApi : OnboardingWebSocketApi {
    
    private var isConnected = false
    
    /**
     * Tracks if connectWebSocket was called
     */
    var isConnectWebSocketCalled = false
        private set
    
    /**
     * Tracks if disconnect was called
     */
    var isDisconnectCalled = false
        private set
    
    /**
     * Tracks the last deviceId used for connection
     */
    var lastDeviceId: String? = null
        private set
    
    override fun connectWebSocket(deviceId: String) {
        isConnectWebSocketCalled = true
        lastDeviceId = deviceId
        isConnected = true
        // Mock implementation - no actual WebSocket connection
    }
    
    /**
     * The call flags are never reset. They show whether a call ever happened, not the current
     * state.
     */
    override fun disconnect() {
        isDisconnectCalled = true
        isConnected = false
        // Mock implementation - no actual disconnection
    }

    override fun isConnected(): Boolean {
        return isConnected
    }

    /**
     * Forces the reported state without touching the call flags or lastDeviceId.
     */
    fun setIsConnected(connected: Boolean) {
        isConnected = connected
    }

}
