/*
 * Runs the onboarding flow as a navigation host that switches between a loading screen and a
 * pairing screen, and reacts to the OnboardingEvent values each screen pushes back through its
 * callback. Events either navigate, finish the activity, queue a snackbar, or write to remembered
 * state that drives three overlays drawn after the Scaffold. Events can carry callbacks, which are
 * kept in state so that an overlay button always runs the callback from the most recent event.
 * Show and hide events only flip flags, so an overlay stays visible until a matching hide event
 * arrives.
 */
package com.evbetia.player.app.onboarding.navigation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.ui.dialogs.AutoPlayDialog
import com.evbetia.player.app.onboarding.ui.dialogs.NetworkConnectionStatusBar
import com.evbetia.player.app.onboarding.ui.dialogs.PairingTTLDialog
import com.evbetia.player.app.onboarding.ui.screens.LoadingScreen
import com.evbetia.player.app.onboarding.ui.screens.PairingScreen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.launch

/**
 * Both route handlers share every piece of state declared here, so a dialog opened from one screen
 * survives navigation to the other.
 */
@Composable
fun NavigationContainer(innerPadding: PaddingValues) {
    val navController = rememberNavController()

    val context = LocalContext.current
    // This is null when the context is not an Activity, for example in a preview, and finish
    // requests are then ignored.
    val activity = context as? Activity
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }


    var ttlDialogIsShown by remember { mutableStateOf(false) }
    var isErrorDialog by remember { mutableStateOf(false) }
    // This holds the screen-supplied action for the TTL dialog button and stays null until the
    // first ShowTTLDialog event, so until then a click does nothing.
    var getNewPairingDataFunc by remember { mutableStateOf<((Context) -> Unit)?>(null) }

    var autoPlayDialogIsShown by remember { mutableStateOf(false) }
    var showSystemDialogFunc by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Both auto-play callbacks are replaced together on each ShowAppAutoPlayDialog event.
    var skipSystemDialogFunc by remember { mutableStateOf<(() -> Unit)?>(null) }

    var networkIssueMessageIsShown by remember { mutableStateOf(false) }
    // This is preformatted text from the event and is shown in the status bar without change.
    var timeRemaining by remember { mutableStateOf("")}
    var startPairingStatusUpdatesFunc by remember { mutableStateOf<(() -> Unit)?>(null) }

    Scaffold(
        modifier = Modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) {
        // The start destination omits the query arguments, so the loading route falls back to its
        // defaults: screenStage "Splash" and ttl -1.
        NavHost(navController = navController, startDestination = "Loading", modifier = Modifier) {

            composable(route = "Loading?screenStage={screenStage}&ttl={ttl}", arguments = listOf(
                navArgument("screenStage") { type = NavType.StringType; nullable = false; defaultValue = "Splash" },
                navArgument("ttl") { type = NavType.LongType; nullable = false; defaultValue = -1L }
            )) { backStackEntry ->
                val screenStage = backStackEntry.arguments?.getString("screenStage") ?: "Splash"
                // The default of -1 is kept apart from any real ttl passed in from the pairing
                // screen.
                val ttl = backStackEntry.arguments?.getLong("ttl") ?: -1L

                LoadingScreen(
                    screenStage = screenStage,
                    ttl = ttl,
                    pushEventToContainer = { event ->
                        Log.d("NavigationContainer", "pushEventToContentScreen: $event")
                        when (event) {
                            is OnboardingEvent.NavigateToPairing -> {
                                // The login URL is encoded because it would otherwise be split
                                // across path segments; for example, each "/" becomes "%2F" and
                                // the URL then fits into the single {loginUrl} segment.
                                navController.navigate("Pairing/${event.pinCode}/${URLEncoder.encode(event.loginUrl, StandardCharsets.UTF_8.name())}/${event.ttl}") {
                                    // With inclusive set, the named destination is popped as well
                                    // as anything above it.
                                    popUpTo("Loading") { inclusive = true }
                                }
                            }
                            is OnboardingEvent.ShowTTLDialog -> {
                                // The three writes are state changes, so the dialog reads them
                                // together on the next recomposition, and their order here does
                                // not matter.
                                ttlDialogIsShown = true
                                isErrorDialog = event.isError
                                getNewPairingDataFunc = event.getNewPairingDataClick
                            }
                            is OnboardingEvent.HideTTLDialog -> { ttlDialogIsShown = false }

                            is OnboardingEvent.ShowAppAutoPlayDialog -> {
                                // The callbacks are set before the flag, so the dialog never
                                // appears without its actions.
                                showSystemDialogFunc = event.showSystemDialog
                                skipSystemDialogFunc = event.skipSystemDialog
                                autoPlayDialogIsShown = true
                            }
                            is OnboardingEvent.HideAppAutoPlayDialog -> { autoPlayDialogIsShown = false }

                            is OnboardingEvent.ShowNetworkIssueMessage -> {
                                // Each new show event replaces both the retry action and the
                                // countdown text.
                                networkIssueMessageIsShown = true
                                startPairingStatusUpdatesFunc = event.startPairingStatusUpdatesClick
                                timeRemaining = event.timeRemaining
                            }
                            is OnboardingEvent.UpdateNetworkIssueMessage -> { timeRemaining = event.timeRemaining }
                            is OnboardingEvent.HideNetworkIssueMessage -> {
                                networkIssueMessageIsShown = false
                            }

                            is OnboardingEvent.FinishOnboardingActivity -> {
                                // This ends the hosting activity and the whole onboarding flow
                                // with it.
                                if (activity != null) { activity.finish() }
                            }
                            is OnboardingEvent.OnError -> {
                                // showSnackbar suspends until the snackbar is dismissed, so it
                                // runs in the composition-scoped coroutine instead of blocking the
                                // event callback.
                                coroutineScope.launch {
                                    snackbarHostState.showSnackbar(context.getString(event.errorStringRes), duration = SnackbarDuration.Long)
                                }
                            }
                            else -> {}
                        }
                    }
                )
            }

            // All three path arguments are required, and only navigation from the loading screen
            // fills them.
            composable(route = "Pairing/{pinCode}/{loginUrl}/{ttl}", arguments = listOf(
                navArgument("pinCode") { type = NavType.StringType },
                navArgument("loginUrl") { type = NavType.StringType },
                navArgument("ttl") { type = NavType.LongType }
            )) { backStackEntry ->
                val pinCode = backStackEntry.arguments?.getString("pinCode") ?: ""
                // The navigation library already reverses the URL encoding applied when
                // navigating here, so PairingScreen gets the original login URL as is.
                val loginUrl = backStackEntry.arguments?.getString("loginUrl") ?: ""
                // The fallback here is 0, unlike the -1 default on the loading route.
                val ttl = backStackEntry.arguments?.getLong("ttl") ?: 0L

                PairingScreen(
                    pinCode = pinCode,
                    loginUrl = loginUrl,
                    ttl = ttl,
                    pushEventToContainer = { event ->
                        Log.d("NavigationContainer", "pushEventToContentScreen event: $event")
                        when (event) {
                            is OnboardingEvent.NavigateToLoading -> {
                                // The stage name becomes the screenStage query value, and the
                                // loading route reads it back as a plain string.
                                navController.navigate("Loading?screenStage=${event.stage.name}&ttl=${event.ttl}") {
                                    // The pattern string is passed as the popUpTo route so that
                                    // the pairing entry is removed whatever arguments it was built
                                    // with.
                                    popUpTo("Pairing/{pinCode}/{loginUrl}/{ttl}") { inclusive = true }
                                }
                            }
                            is OnboardingEvent.ShowTTLDialog -> {
                                // This writes the same shared TTL state as the loading route, so
                                // the dialog looks the same whichever screen raised it.
                                ttlDialogIsShown = true
                                isErrorDialog = event.isError
                                getNewPairingDataFunc = event.getNewPairingDataClick
                            }
                            is OnboardingEvent.HideTTLDialog -> { ttlDialogIsShown = false }

                            is OnboardingEvent.ShowNetworkIssueMessage -> {
                                networkIssueMessageIsShown = true
                                startPairingStatusUpdatesFunc = event.startPairingStatusUpdatesClick
                                timeRemaining = event.timeRemaining
                            }
                            is OnboardingEvent.UpdateNetworkIssueMessage -> { timeRemaining = event.timeRemaining }
                            is OnboardingEvent.HideNetworkIssueMessage -> {
                                networkIssueMessageIsShown = false
                            }

                            is OnboardingEvent.FinishOnboardingActivity -> {
                                // A null activity skips the call here, the same as the explicit
                                // check on the loading route.
                                activity?.finish()
                            }
                            is OnboardingEvent.OnError -> {
                                // Errors from the pairing screen use the same long-duration
                                // snackbar as errors from the loading screen.
                                coroutineScope.launch {
                                    snackbarHostState.showSnackbar(context.getString(event.errorStringRes), duration = SnackbarDuration.Long)
                                }
                            }
                            else -> {}
                        }
                    }
                )
            }
        }
    }

    // These overlays come after the Scaffold, so they are drawn on top of whichever screen is
    // current.
    PairingTTLDialog(
        shouldShow = ttlDialogIsShown,
        isError = isErrorDialog,
        onClick = { coroutineScope.launch { getNewPairingDataFunc?.invoke(context) } }
    )

    // The Try now button reruns the last stored action, while the visibility flag changes only on
    // show and hide events.
    NetworkConnectionStatusBar(
        showBar = networkIssueMessageIsShown,
        timeRemaining = timeRemaining,
        onTryNowClick = {
            coroutineScope.launch {
                // If no ShowNetworkIssueMessage event has arrived yet, the stored action is null
                // and the click does nothing.
                startPairingStatusUpdatesFunc?.invoke()
            }
        }
    )

    // Unlike the other overlays, these callbacks run directly on click rather than in a launched
    // coroutine.
    AutoPlayDialog(
         shouldShow = autoPlayDialogIsShown,
         onPrimaryClick = { showSystemDialogFunc?.invoke() },
         onSecondaryClick = { skipSystemDialogFunc?.invoke() }
     )
}

/**
 * This preview renders the container on a 1080p TV device profile.
 */
@Composable
@Preview(device = "id:tv_1080p", showBackground = true)
fun NavigationContainerPreview() {
    NavigationContainer(PaddingValues())
}
