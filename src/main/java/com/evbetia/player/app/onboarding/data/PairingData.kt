/*
 * Carries a pairing pin code, login URL and time-to-live value.
 */
package com.evbetia.player.app.onboarding.data

data class PairingData(
    val pinCode: String,
    val loginUrl: String,
    val ttl: Long,
)
