/*
 * Immutable value holding a PIN code, a login URL and a Long ttl.
 */
package com.evbetia.player.app.onboarding.repo.response

data class PairingDataResponse(
    val pinCode: String,
    val loginUrl: String,
    val ttl: Long
)
