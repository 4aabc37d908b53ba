/*
 * Shows a full-screen onboarding dialog about auto play, with a title, body text, a warning card
 * and two buttons that forward to the caller's callbacks. The caller drives visibility through
 * shouldShow: the dialog slides down from above and fades in over one second, then slides back up
 * and fades out when hidden. The dialog's own visibility transition sets showOverlay, so a
 * gradient backdrop fades in and out over 1.5 seconds alongside it and finishes about half a
 * second after the dialog. The column width and icon size are fractions of the screen's dp
 * dimensions and change with isLandscape; other sizes go through the dpForScreen, spForScreen and
 * lineHeightForScreen helpers. Four previews render the dialog already shown on TV-sized canvases.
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.custom.PrimaryButton
import com.evbetia.player.app.onboarding.ui.custom.SecondaryButton
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.lineHeightForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.backgroundColor
import com.evbetia.player.app.onboarding.ui.theme.gradientColor
import com.evbetia.player.app.onboarding.ui.theme.onboardingDialog
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextDirtyWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import kotlinx.coroutines.delay

/**
 * Stateless about its own visibility: nothing inside hides the dialog, so the caller must set
 * shouldShow to false, typically from onPrimaryClick or onSecondaryClick, for the exit animations
 * to run.
 */
@Composable
fun AutoPlayDialog(shouldShow : Boolean, onPrimaryClick: () -> Unit, onSecondaryClick: () -> Unit) {
    // Mirrors the dialog's transition target rather than shouldShow directly, so the backdrop
    // starts fading in as the dialog starts entering and starts fading out as soon as the dialog's
    // exit begins.
    var showOverlay by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Compares the converted width against the converted height; the result picks the 45% or 70%
    // column width and the 2.5% or 1.5% icon size below, and is also handed to SecondaryButton.
    val isLandscape = configuration.screenWidthDp.dpForScreen() > configuration.screenHeightDp.dpForScreen()
    // While shouldShow is true this handler consumes back presses, so back neither dismisses the
    // dialog nor reaches earlier handlers; once shouldShow is false the handler is disabled and
    // back behaves normally again.
    BackHandler(enabled = shouldShow) {
        // No action on back press
    }
    LaunchedEffect(shouldShow) {
        if (!shouldShow) {
            delay(1500)
            isLoading = false
        }
    }
    // The 1500 ms fades are longer than the dialog's 1000 ms animations, so on hiding, the
    // gradient stays partly visible for about 500 ms after the dialog has left.
    AnimatedVisibility(
        visible = showOverlay,
        enter = fadeIn(animationSpec = tween(1500)),
        exit = fadeOut(animationSpec = tween(1500)),
    ) {
        // Full-screen Box with a gradient background
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            gradientColor,
                            backgroundColor
                        )
                    )
                )
        )
    }
    // The offset lambdas receive the content height, so -it starts the dialog one full height
    // above its resting place on enter and moves it back there on exit.
    AnimatedVisibility(
        visible = shouldShow ,
        enter = slideInVertically(initialOffsetY = { -it }, animationSpec = tween(1000))+ fadeIn(
            animationSpec = tween(1000)
        ),
        exit = slideOutVertically(targetOffsetY = { -it }, animationSpec = tween(1000))+ fadeOut(animationSpec = tween(1000))
    ) {
        // Inside the AnimatedVisibility scope, transition.targetState is Visible while entering or
        // shown and PostExit once hiding starts; the content stays composed during the exit
        // animation, so this line sees PostExit and clears showOverlay.
        showOverlay = transition.targetState == EnterExitState.Visible
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Modifier order matters here: the width is fixed first, the outer padding then insets
            // the rounded background inside that width as a margin, clip keeps children inside the
            // rounded corners, and the second padding spaces the content from the card edge. For
            // example, a 1270 dp wide screen in landscape gives 1270 × 0.45 = 571.5 dp, and a 405
            // dp wide portrait screen gives 405 × 0.70 = 283.5 dp, both before padding.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(
                        if (isLandscape) {
                            ((configuration.screenWidthDp) * (0.45)).toFloat().dp
                        } else {
                            ((configuration.screenWidthDp) * (0.70)).toFloat().dp
                        }
                    )
                    .padding(24.dpForScreen())
                    .background(
                        color = onboardingDialog,
                        shape = RoundedCornerShape(25.dpForScreen())
                    )
                    .clip(
                        RoundedCornerShape(25.dpForScreen())
                    )
                    .padding(24.dpForScreen()) ,
                verticalArrangement = Arrangement.Top ,
                horizontalAlignment = Alignment.CenterHorizontally ,
            ) {
                // Each text comes from string resources through the local context; the title sets
                // its own size and line height on a copy of bodyLarge rather than using the
                // theme's values.
                Text(
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_title) ,
                    modifier = Modifier
                        .fillMaxWidth() ,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = onboardingTextWhite ,
                        fontSize = 25.spForScreen(),
                        fontWeight = FontWeight.Bold ,
                        fontFamily = barlowFamily ,
                        textAlign = TextAlign.Start ,
                        lineHeight = 27.lineHeightForScreen() ,
                        ),
                    )
                Spacer(modifier = Modifier.height(16.dpForScreen()))
                Text(
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_body) ,
                    modifier = Modifier
                        .fillMaxWidth() ,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = onboardingTextDirtyWhite ,
                        fontSize = 16.spForScreen()  ,
                        fontWeight = FontWeight.Normal ,
                        fontFamily = barlowFamily ,
                        textAlign = TextAlign.Start ,
                        lineHeight = 18.lineHeightForScreen()
                        ),
                    )
                Spacer(modifier = Modifier.height(16.dpForScreen()))
                // The card's fill comes from containerColor; the background modifier with a
                // transparent colour draws nothing visible behind it.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = Color.Transparent,
                            shape = RoundedCornerShape(25.dpForScreen())
                        ) ,
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF1F2A37) ,
                    ) ,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dpForScreen()) ,
                        verticalArrangement = Arrangement.Top ,
                        horizontalAlignment = Alignment.Start ,
                    ) {
                        Row (
                            modifier = Modifier ,
                            horizontalArrangement = Arrangement.Start ,
                            verticalAlignment = Alignment.CenterVertically ,
                        ){
                            // The icon is sized from screen height, not through dpForScreen: in
                            // landscape a 715 dp high screen gives 715 × 0.025 = 17.875 dp, and in
                            // portrait a 720 dp high screen gives 720 × 0.015 = 10.8 dp. With a
                            // null content description, accessibility services skip it and the
                            // warning title text carries the meaning.
                            Image(
                                painter = painterResource(id = R.drawable.ic_warning) ,
                                contentDescription = null,
                                modifier = Modifier.size(
                                    if (isLandscape) {
                                        ((configuration.screenHeightDp) * (0.025)).toFloat().dp
                                    } else {
                                        ((configuration.screenHeightDp) * (0.015)).toFloat().dp
                                    }  ,
                                    ) ,
                                )
                            Spacer(modifier = Modifier.width(8.dpForScreen()))
                            Text(
                                text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_warning_title) ,
                                modifier = Modifier
                                    .fillMaxWidth() ,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = Color(0xFFF59E0C) ,
                                    fontSize = 18.spForScreen() ,
                                    fontWeight = FontWeight.Bold ,
                                    fontFamily = barlowFamily ,
                                    textAlign = TextAlign.Start ,
                                    lineHeight = 20.lineHeightForScreen() ,
                                    ) ,
                                )
                        }

                        Spacer(modifier = Modifier.height(8.dpForScreen()))
                        Text(
                            text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_warning_body) ,
                            modifier = Modifier
                                .fillMaxWidth() ,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = onboardingTextWhite ,
                                fontSize = 16.spForScreen() ,
                                fontWeight = FontWeight.Normal ,
                                fontFamily = barlowFamily ,
                                textAlign = TextAlign.Start ,
                                lineHeight = 18.lineHeightForScreen() ,
                                ) ,
                            )
                    }
                }
                Spacer(modifier = Modifier.height(32.dpForScreen()))
                // The buttons wrap the callbacks in new lambdas and only report clicks; the 32 dp
                // spacer above separates them from the warning card more widely than the 16 dp
                // gaps between the text blocks.
                PrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_primary_button) ,
                    action = { onPrimaryClick() }
                    )
                Spacer(modifier = Modifier.height(16.dpForScreen()))
                // Unlike PrimaryButton, SecondaryButton also receives the orientation flag and the
                // configuration.
                SecondaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = context.getString(R.string.onboarding_loading_screen_auto_play_dialog_secondary_button) ,
                    action = { onSecondaryClick() },
                    isLandscape = isLandscape,
                    configuration = configuration
                    )
            }
        }
    }
}

/**
 * Each preview passes shouldShow as true with no-op callbacks, so it renders the dialog in its
 * shown state; this one uses a canvas wider than tall.
 */
@Preview(
    device = "id:tv_4k" ,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION ,
    showBackground = true ,
    apiLevel = 34 ,
    widthDp = 1270 ,
    heightDp = 715
    )
@Composable
fun AutoPlayDialogTvPreview() {
    AutoPlayDialog(
        shouldShow = true ,
        onPrimaryClick = { } ,
        onSecondaryClick = { }
        )
}
@Preview(
    showBackground = true ,
    device = "id:tv_720p" ,
    apiLevel = 34
)
@Composable
fun AutoPlayDialogTabletPreview() {
    AutoPlayDialog(
        shouldShow = true ,
        onPrimaryClick = { } ,
        onSecondaryClick = { }
        )
}
/**
 * The explicit widthDp and heightDp make this canvas taller than wide even though the device
 * string names landscape orientation.
 */
@Preview(
    device = "id:tv_4k, orientation=landscape" ,
    uiMode = Configuration.UI_MODE_TYPE_TELEVISION ,
    showBackground = true ,
    apiLevel = 34 ,
    widthDp = 715 ,
    heightDp = 1270
    )
@Composable
fun AutoPlayDialogTvPortraitPreview() {
    AutoPlayDialog(
        shouldShow = true ,
        onPrimaryClick = { } ,
        onSecondaryClick = { }
        )
}
/**
 * A 405 by 720 dp canvas exercises the 70% column width and the height-based icon size on a narrow
 * screen.
 */
@Preview(
    showBackground = true ,
    device = "id:tv_720p, orientation=landscape" ,
    apiLevel = 34 ,
    widthDp = 405 ,
    heightDp = 720
)
@Composable
fun AutoPlayDialogTabletPortraitPreview() {
    AutoPlayDialog(
        shouldShow = true ,
        onPrimaryClick = { } ,
        onSecondaryClick = { }
        )
}
