/*
 * Describes a device's pairing state as a plain status string.
 */
package com.evbetia.player.app.onboarding.data

data class PairingStatus(
    val deviceId: String,
    val status: String,
    val name: String? = null,
    val additionalProperties: AdditionalProperties
)
