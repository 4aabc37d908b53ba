/*
 * Loading screen display state where only latestEvent is fixed; the other fields are mutable and
 * start at the Splash stage with the loader shown.
 */
package com.evbetia.player.app.onboarding.viewstate

import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage

class LoadingScreenViewState(
    val latestEvent: OnboardingEvent? = null,
    var screenStage: LoadingScreenStage? = LoadingScreenStage.Splash,
    var message: String? = null,
    var loaderVisibility: Boolean = true,
    var selectedScreenKey: String? = null,
) {
}
