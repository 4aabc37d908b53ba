/*
 * Models a pairing status reply and maps it field by field onto the PairingStatus type.
 */
package com.evbetia.player.app.onboarding.repo.response

import com.evbetia.player.app.onboarding.data.AdditionalProperties
import com.evbetia.player.app.onboarding.data.PairingStatus

data class PairingStatusResponse(
    val deviceId: String,
    val status: String,
    val additionalProperties: AdditionalProperties,
)

/**
 * Copies all three fields unchanged, passing the same additionalProperties object through rather
 * than building a new one.
 */
fun PairingStatusResponse.toPairingStatus() = PairingStatus(
    deviceId = deviceId,
    status = status,
    additionalProperties = additionalProperties
)
