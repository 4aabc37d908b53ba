package com.evbetia.player.app.onboarding.repo.response

import com.evbetia.player.app.onboarding.data.AdditionalProperties

/**
 * status stays a raw String, so any value the server sends passes through unchanged.
 */
data class PairingStatusResponse(
    val deviceId: String,
    val status: String,
    val additionalProperties: AdditionalProperties,
)
