/*
 * Holds optional environment, screen and error details, each defaulting to null.
 */
package com.evbetia.player.app.onboarding.data

data class AdditionalProperties(
    val env: String? = null,
    val screenKey: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
