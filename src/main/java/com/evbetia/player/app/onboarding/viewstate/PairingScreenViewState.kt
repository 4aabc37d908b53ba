package com.evbetia.player.app.onboarding.viewstate

import android.graphics.drawable.Drawable
import com.evbetia.player.app.onboarding.OnboardingEvent

/**
 * Viewstate class - holds all the properties required by the ui
 * to fully load the pairing screen.
 *
 * @property latestEvent data class instance of last event received
 * @property loginUrl
 * @property pinCode
 * @property ttl
 * @property qrDrawable
 */
class PairingScreenViewState(
    val latestEvent: OnboardingEvent? = null,
    val loginUrl: String? = null,
    val pinCode: String? = null,
    val ttl: Long? = null,
    val qrDrawable: Drawable? = null,
) {
}
