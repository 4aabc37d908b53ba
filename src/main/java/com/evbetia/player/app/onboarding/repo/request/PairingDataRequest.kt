/*
 * Immutable value holding the device identifier and player brand strings.
 */
package com.evbetia.player.app.onboarding.repo.request

data class PairingDataRequest(
    val deviceId: String,
    val playerBrand: String
)
