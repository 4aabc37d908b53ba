/*
 * Holds the argument key strings for login URL, PIN code, screen stage and ttl.
 */
package com.evbetia.player.app.onboarding.navigation

const val ARG_QR_URL = "loginUrl"
const val ARG_PIN_CODE = "pinCode"
const val ARG_STAGE = "screenStage"
const val ARG_TTL = "ttl"
