/*
 * Contract for opening, closing and checking a device-scoped WebSocket connection.
 */
package com.evbetia.player.app.onboarding.repo.api

interface OnboardingWebSocketApi {
    fun connectWebSocket(deviceId: String)
    fun disconnect()
    fun isConnected(): Boolean
}
