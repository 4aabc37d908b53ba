/*
 * Shows the onboarding loading screen: a splash logo animation, then a loading message with an
 * optional throbber, while it reacts to events published by its view model. On first composition
 * it logs a screen view and passes the stage and remaining time-to-live to the view model. The
 * view model's screenStage then picks the animation path, and each new latestEvent is either
 * handled here (navigation to the player or to legacy sign-in) or handed to pushEventToContainer.
 * Message text and throbber visibility come from two separate view-model flows. The previews
 * inject a mock view model, so they need no Hilt graph.
 */
package com.evbetia.player.app.onboarding.ui.screens

import android.content.res.Configuration
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.data.types.LoadingScreenStage
import com.evbetia.player.app.onboarding.ui.custom.LoadingMessage
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingBackground
import com.evbetia.player.app.onboarding.viewmodel.LoadingScreenViewModel
import com.evbetia.player.app.onboarding.viewmodel.mock.MockLoadingScreenViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoadingScreen(
    screenStage: String,
    ttl: Long = 0L,
    pushEventToContainer: (OnboardingEvent?) -> Unit,
    model: LoadingScreenViewModel? = null
) {
    // An injected model lets previews and callers bypass Hilt; otherwise the view model is
    // obtained through hiltViewModel.
    val vm = model ?: hiltViewModel<LoadingScreenViewModel>()
    val state = vm.state.collectAsState()
    val context = LocalContext.current
    val message = vm.message.collectAsState()
    val loader = vm.loaderVisibility.collectAsState()
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp
    val screenHeight = configuration.screenHeightDp
    val dpWidth = screenWidth.dpForScreen()
    val dpHeight = screenHeight.dpForScreen()
    // Orientation is decided by comparing width with height after both pass through dpForScreen,
    // rather than from configuration.orientation.
    val isLandscape = dpWidth > dpHeight

    val animationFinished = remember { mutableStateOf(false) }
    // The logo starts fully transparent at normal size. The Splash path animates it to alpha 1 and
    // scale 1.2, and WaitingForContent snaps it to alpha 1 and scale 1.
    val logoScale = remember { Animatable(1f) }
    val logoAlpha = remember { Animatable(0f) }

    val messageVisible = remember { mutableStateOf(false) }

    // Duration in milliseconds shared by both logo tweens and by the final wait of the Splash
    // sequence.
    val animDuration = 1500

    // Keyed on Unit, so this runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        vm.sendScreenView("NS_LOADING_SCREEN")
    }

    // Pass the stage and the remaining time-to-live to the view model
    LaunchedEffect(Unit) {
        // ttl is treated as an absolute time in epoch milliseconds, so the difference is the time
        // left: a ttl 10000 ms in the future passes 10000. With the default ttl of 0 the value
        // passed is the negative current time.
        vm.setScreenStageData(screenStage, ttl - System.currentTimeMillis())
    }

    val stage = state.value.screenStage
    // Keyed on the stage, so a stage change cancels this coroutine and its launched children
    // before running the new branch. A switch from Splash to WaitingForContent mid-animation
    // therefore stops the tweens and snaps the logo.
    LaunchedEffect(stage) {
        Log.d("LoadingScreen", "LaunchedEffect screenStage (passed): ${state.value.screenStage}")

        when (stage) {
            LoadingScreenStage.Splash -> {
                Log.d("LoadingScreen", "LaunchedEffect screenStage (selected): Splash")
                vm.onEvent(
                    OnboardingEvent.SetLoadingScreenMessage(
                        context.getString(R.string.onboarding_loading_screen_state_loading),
                        true
                    )
                )
                // Start both animations
                launch {
                    // The two tweens run concurrently as children of the effect scope, so both
                    // finish about 1500 ms after the stage starts.
                    logoAlpha.animateTo(
                        1f, animationSpec = tween(
                            durationMillis = animDuration,
                            easing = LinearEasing
                        )
                    )
                }
                launch {
                    logoScale.animateTo(
                        1.2f, animationSpec = tween(
                            durationMillis = animDuration,
                            easing = LinearEasing
                        )
                    )
                }

                // Wait until both animations are done
                delay(2500L)
                // The message is revealed 2500 ms after the stage starts, which is 1000 ms after
                // the 1500 ms logo tweens have ended.
                launch {
                    messageVisible.value = true
                }
                delay(animDuration.toLong())
                // With the 2500 ms and 1500 ms waits, this flag flips about 4000 ms after Splash
                // began, provided the stage has not changed in between.
                animationFinished.value = true
            }

            LoadingScreenStage.WaitingForContent -> {
                vm.onEvent(
                    OnboardingEvent.SetLoadingScreenMessage(
                        context.getString(R.string.onboarding_loading_screen_state_waiting_for_content),
                        false
                    )
                )
                // snapTo jumps without animating, so the logo shows at full opacity and normal
                // size at once, even after a partly run splash.
                logoAlpha.snapTo(1f)
                logoScale.snapTo(1f)
                messageVisible.value = true
            }

            else -> {}
        }
    }

    // Re-runs only when latestEvent changes. An event equal to the previous one does not trigger
    // it again.
    LaunchedEffect(state.value.latestEvent) {
        Log.d("LoadingScreen", "LaunchedEffect: ${state.value.latestEvent}")
        when (state.value.latestEvent) {
            is OnboardingEvent.NavigateToPairing -> {
                // Most events are forwarded unchanged to the caller's handler. Only the two
                // activity navigations are acted on here through the view model.
                pushEventToContainer(state.value.latestEvent)
            }

            is OnboardingEvent.NavigateToViewerActivity -> {
                // An explicit cast is needed because state.value is a delegated property read, so
                // the when check does not smart-cast it.
                val event = state.value.latestEvent as OnboardingEvent.NavigateToViewerActivity
                vm.navigateToPlayerAndStartPlay(
                    fastRestart = event.fastRestart,
                    screenKey = event.screenKey,
                    context = context
                )
            }

            is OnboardingEvent.NavigateToEntryActivity -> {
                vm.navigateToLegacySignIn(context)
            }
            is OnboardingEvent.ShowTTLDialog -> {
                pushEventToContainer(state.value.latestEvent)
            }
            is OnboardingEvent.HideTTLDialog -> {
                pushEventToContainer(state.value.latestEvent)
            }
            is OnboardingEvent.ShowAppAutoPlayDialog -> {
                pushEventToContainer(state.value.latestEvent)
            }

            is OnboardingEvent.HideAppAutoPlayDialog -> {
                pushEventToContainer(state.value.latestEvent)
            }
            is OnboardingEvent.ShowNetworkIssueMessage -> {
                // Besides forwarding, this hides the throbber and replaces the message with the
                // network-issue text. HideNetworkIssueMessage below restores the loading text and
                // the throbber.
                pushEventToContainer(state.value.latestEvent)
                vm.updateLoader(false,
                    context.getString(R.string.onboarding_network_issue_loader_message))
            }
            is OnboardingEvent.UpdateNetworkIssueMessage -> {
                // Only forwarded, so the loader text and throbber set by ShowNetworkIssueMessage
                // stay as they were.
                pushEventToContainer(state.value.latestEvent)
            }
            is OnboardingEvent.HideNetworkIssueMessage -> {
                pushEventToContainer(state.value.latestEvent)
                vm.updateLoader(
                    true,
                    context.getString(R.string.onboarding_loading_screen_state_loading)
                )
            }
            is OnboardingEvent.FinishOnboardingActivity -> {
                pushEventToContainer(state.value.latestEvent)
            }
            is OnboardingEvent.OnError -> {
                pushEventToContainer(state.value.latestEvent)
            }
            else -> {
                // do nothing
            }
        }
    }

    // Children are drawn in order: the tinted glow image across the top, then the centred
    // logo-and-message column above it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = onboardingBackground),
        contentAlignment = Alignment.TopStart,
    ) {

        // Crop fills the full width, and the height is clamped between 700 and 1000 after
        // dpForScreen. The brand colour tint recolours the drawable.
        Image(
            painter = painterResource(id = R.drawable.onboarding_glow_bg),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .requiredHeightIn(min = 700.dpForScreen(), max = 1000.dpForScreen()),
            colorFilter = ColorFilter.tint(colorResource(id = R.color.brandColor))
        )

        // Center Column
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .width(340.dpForScreen()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The size is a fraction of the raw screen dp, not of dpForScreen values. If the
            // landscape branch is taken on a 1270 by 715 dp screen, the box is 107.25 dp tall and
            // 241.3 dp wide.
            Image(
                painter = painterResource(id = R.drawable.onboarding_splash_logo),
                contentDescription = null,
                modifier =
                    Modifier
                        .then(
                            if (isLandscape) {
                                Modifier
                                    .height((screenHeight * 0.15).dp)
                                    .width((screenWidth * 0.19).dp)
                            } else {
                                Modifier
                                    .height((screenHeight * 0.08).dp)
                                    .width((screenWidth * 0.35).dp)
                            }
                        )
                        .graphicsLayer(
                            scaleX = logoScale.value,
                            scaleY = logoScale.value,
                            alpha = logoAlpha.value
                        ),

                )

            // A fixed gap, so the message position does not follow the animated logo scale.
            Spacer(
                modifier = Modifier.height(46.dpForScreen())
            )

            // The loading message and spinner appear once the splash animation has run

            AnimatedVisibility(
                visible = messageVisible.value,
                enter = fadeIn(
                    initialAlpha = 0f,
                    animationSpec = tween(durationMillis = 1000)
                ) + expandVertically(
                    animationSpec = tween(durationMillis = 1000)
                ),
                exit = fadeOut(
                    animationSpec = tween(durationMillis = 1000)
                ) + shrinkVertically(
                    animationSpec = tween(durationMillis = 1000)
                )
            ) {
                // A null message renders as empty text, and the throbber follows the
                // loaderVisibility flow.
                LoadingMessage(
                    text = message.value ?: "",
                    showThrobber = loader.value,
                    color = colorResource(id = R.color.brandColor),
                    textSize = 30.dpForScreen()
                )
            }
        }
    }
}

@Preview(
    showBackground = true,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION,
    device = "id:tv_4k",
    widthDp = 1270,
    heightDp = 715
)

@Composable
fun LoadingScreenTvPreview() {
    // The mock replaces the Hilt view model so the preview can render without dependency
    // injection.
    val model = MockLoadingScreenViewModel()

    // The no-op handler means forwarded events go nowhere in the preview.
    LoadingScreen(screenStage = "splash", model = model, pushEventToContainer = {})
}

@Preview(device = "id:tv_720p")

@Composable
fun LoadingScreenTabletPreview() {
    val model = MockLoadingScreenViewModel()

    LoadingScreen(screenStage = "splash", model = model, pushEventToContainer = {})
}

@Preview(
    showBackground = true,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION,
    device = "id:tv_4k, orientation=landscape",
    widthDp = 715,
    heightDp = 1270
)
@Composable
fun LoadingScreenTvPortraitPreview() {
    val model = MockLoadingScreenViewModel()

    LoadingScreen(screenStage = "splash", model = model, pushEventToContainer = {})
}

@Preview(
    device = "id:tv_720p, orientation=landscape",
    widthDp = 405,
    heightDp = 720
)
/**
 * Same mock setup on a narrow 405 by 720 dp area, to preview the logo sizing when width is below
 * height.
 */
@Composable
fun LoadingScreenTabletPortraitPreview() {
    val model = MockLoadingScreenViewModel()

    LoadingScreen(screenStage = "splash", model = model, pushEventToContainer = {})
}
