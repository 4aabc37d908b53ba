/*
 * Closed set of onboarding UI events, so a when over them can cover every case without an else.
 * Data objects carry no payload, while data classes carry screen data or callbacks for the screen
 * to invoke.
 */
package com.evbetia.player.app.onboarding

import android.content.Context
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage

/**
 * Events passed from the view models to the screens and from the screens to the navigation
 * container.
 */
sealed class OnboardingEvent {
    data class NavigateToViewerActivity(val screenKey: String, val fastRestart: Boolean) : OnboardingEvent()
    data object NavigateToEntryActivity : OnboardingEvent()
    data object FinishOnboardingActivity : OnboardingEvent()
    data class NavigateToPairing(val pinCode: String, val loginUrl: String, val ttl: Long) : OnboardingEvent()
    data class NavigateToLoading(val stage: LoadingScreenStage, val ttl: Long) : OnboardingEvent()
    /**
     * Data class equality compares the lambda too, so two of these with different callbacks are
     * never equal, even with the same isError.
     */
    data class ShowTTLDialog(val isError: Boolean, val getNewPairingDataClick: (Context) -> Unit) : OnboardingEvent()
    data object HideTTLDialog : OnboardingEvent()
    data class ShowNetworkIssueMessage(
        val timeRemaining: String,
        val startPairingStatusUpdatesClick: () -> Unit
    ) : OnboardingEvent()
    data class UpdateNetworkIssueMessage(val timeRemaining: String) : OnboardingEvent()
    data object HideNetworkIssueMessage : OnboardingEvent()
    /**
     * Holds an Android string resource id, to be resolved to text by the screen.
     */
    data class OnError(val errorStringRes: Int) : OnboardingEvent()
    data class ShowAppAutoPlayDialog(val showSystemDialog: () -> Unit, val skipSystemDialog: () -> Unit) : OnboardingEvent()
    data object HideAppAutoPlayDialog : OnboardingEvent()
    data object ShowSystemAutoPlayDialog : OnboardingEvent()
    data class SetLoadingScreenMessage(val message: String, val loaderVisibility: Boolean) : OnboardingEvent()
}
