/*
 * Shows a centered card that slides down and fades in while shouldShow is true, and slides back up
 * and fades out when it turns false. The card has a title picked by isError, a body text and one
 * button. A button click sets a local loading flag that turns on the button's loader, then calls
 * onClick. A LaunchedEffect keyed on shouldShow and that flag clears it later. Four previews
 * render the dialog visible on canvases of different sizes.
 */
package com.evbetia.player.app.onboarding.ui.dialogs

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.custom.PrimaryButton
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.lineHeightForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingDialog
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import kotlinx.coroutines.delay

/**
 * The caller owns visibility through shouldShow. isError changes only the title text, and onClick
 * runs after the loader is switched on, so callers never handle the loader themselves.
 */
@Composable
fun PairingTTLDialog(shouldShow: Boolean, isError: Boolean = false, onClick: () -> Unit) {

    var showOverlay by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Only the button click sets this and only the effect below clears it. remember keeps the value
    // across recompositions.
    var isLoading by remember { mutableStateOf(false) }
    // Width and height both pass through dpForScreen before they are compared. The result only
    // picks the card width below, which uses the raw screenWidthDp.
    val isLandscape = dpForScreen(configuration.screenWidthDp) > dpForScreen(configuration.screenHeightDp)
    BackHandler(enabled = false) {}

    // Once the dialog is hidden, reset the button's loading state after the exit animation.
    // A failed retry sends no event here, so if the dialog is still shown 10 s after the click
    // (OkHttp's default read timeout), the loading state is reset so the user can retry.
    LaunchedEffect(shouldShow, isLoading) {
        // When the click sets isLoading while the dialog is shown, the effect restarts with keys
        // (true, true) and waits 10,000 ms. If shouldShow turns false first, the key change
        // cancels that wait and the second branch runs. When the dialog is shown and not loading,
        // neither branch runs.
        if (shouldShow && isLoading) {
            delay(10_000L)
            isLoading = false
        } else if (!shouldShow) {
            // This 1,500 ms wait is longer than the 1,000 ms exit tween, so the button keeps its
            // loader until the card has left the screen.
            delay(1_500L)
            isLoading = false
        }
    }

    AnimatedVisibility(
        visible = showOverlay,
        enter = fadeIn(animationSpec = tween(durationMillis = 1500)),
        exit = fadeOut(animationSpec = tween(durationMillis = 1500))
    ) {
    }

    // The slide offset lambda returns minus the full content height. The card therefore enters
    // from one height above its resting place and exits the same way, with the fade running in
    // parallel over the same 1,000 ms.
    AnimatedVisibility(
        visible = shouldShow,
        enter = slideInVertically(animationSpec = tween(durationMillis = 1000)) { -it } + fadeIn(
            animationSpec = tween(durationMillis = 1000)
        ),
        exit = slideOutVertically(animationSpec = tween(durationMillis = 1000)) { -it }
                + fadeOut(animationSpec = tween(durationMillis = 1000))
    ) {
        showOverlay = transition.targetState == EnterExitState.Visible
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Modifier order matters here. The first padding leaves a margin outside the rounded
            // background, background and clip share the 25 radius, and the last padding spaces the
            // content inside the card. For example, a 1,280 dp wide landscape screen gives 448 dp,
            // and a 405 dp wide portrait screen gives 283.5 dp.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(if (isLandscape) (configuration.screenWidthDp * 0.35).dp else (configuration.screenWidthDp * 0.7).dp)
                    .padding(dpForScreen(24))
                    .background(
                        color = onboardingDialog,
                        shape = RoundedCornerShape(dpForScreen(25))
                    )
                    .clip(RoundedCornerShape(dpForScreen(25)))
                    .padding(dpForScreen(24)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the title depends on isError; the body and button texts are the same in
                // both cases.
                Text(
                    text = context.getString(
                        if(isError) R.string.onboarding_pairing_screen_still_there_dialog_title_error
                        else R.string.onboarding_pairing_screen_still_there_dialog_title
                    ),
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = onboardingTextWhite,
                        fontSize = spForScreen(25),
                        fontWeight = FontWeight.Bold,
                        fontFamily = barlowFamily,
                        textAlign = TextAlign.Start,
                        lineHeight = lineHeightForScreen(27),
                    )
                )
                Spacer(modifier = Modifier.height(dpForScreen(16)))
                Text(
                    text = context.getString(R.string.onboarding_pairing_screen_still_there_dialog_body),
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = onboardingTextWhite,
                        fontSize = spForScreen(16),
                        fontWeight = FontWeight.Normal,
                        fontFamily = barlowFamily,
                        textAlign = TextAlign.Start,
                        lineHeight = lineHeightForScreen(18),
                    )
                )
                Spacer(modifier = Modifier.height(dpForScreen(32)))
                // isLoading is set before onClick runs, so the loader is already requested even if
                // onClick hides the dialog at once. Both the reset delays above then start from
                // that state.
                PrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = context.getString(R.string.onboarding_pairing_screen_still_there_dialog_button),
                    showLoader = isLoading,
                    action = {
                        isLoading = true
                        onClick()
                    }
                )
            }
        }
    }
}

/**
 * Uses the tv_720p device at its default size, with the dialog forced visible.
 */
@Preview(apiLevel = 34, device = "id:tv_720p")
@Composable
fun PairingTTLDialogTabletPreview() {
    PairingTTLDialog(
        shouldShow = true,
        isError = false,
        onClick = {}
    )
}

/**
 * With a 1,270 by 715 dp canvas, the 35% branch gives a card of 444.5 dp if isLandscape holds.
 */
@Preview(
    apiLevel = 34,
    device = "id:tv_4k",
    heightDp = 715,
    showBackground = true,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION,
    widthDp = 1270
)
@Composable
fun PairingTTLDialogTvPreview() {
    PairingTTLDialog(
        shouldShow = true,
        isError = false,
        onClick = {}
    )
}

/**
 * The canvas is taller than it is wide (715 by 1,270 dp), so the 70% branch gives a card of 500.5
 * dp if isLandscape is false.
 */
@Preview(
    apiLevel = 34,
    device = "id:tv_4k, orientation=landscape",
    heightDp = 1270,
    showBackground = true,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION,
    widthDp = 715
)
@Composable
fun PairingTTLDialogTvPortraitPreview() {
    PairingTTLDialog(
        shouldShow = true,
        isError = false,
        onClick = {}
    )
}

/**
 * With a 405 by 720 dp canvas, the 70% branch gives a 283.5 dp card, the narrowest of the four
 * previews.
 */
@Preview(apiLevel = 34, device = "id:tv_720p, orientation=landscape", heightDp = 720, widthDp = 405)
@Composable
fun PairingTTLDialogTabletPortraitPreview() {
    PairingTTLDialog(
        shouldShow = true,
        isError = false,
        onClick = {}
    )
}
