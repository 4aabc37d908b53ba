@file:JvmName("PairingStatusResponseKt")

package com.evbetia.player.app.onboarding.repo.response

import com.evbetia.player.app.onboarding.data.PairingStatus

/**
 * This maps field by field, so a field added to either class must also be added here.
 */
fun PairingStatusResponse.toPairingStatus() = PairingStatus(
    deviceId = deviceId,
    status = status,
    additionalProperties = additionalProperties
)
