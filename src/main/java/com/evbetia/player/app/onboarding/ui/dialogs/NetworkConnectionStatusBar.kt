/*
 * Shows a bottom-anchored warning bar that slides and fades in or out over one second whenever
 * showBar changes. The message is a formatted string resource with timeRemaining inserted. The
 * caller supplies and updates that string, so the bar holds no timer of its own. The button only
 * forwards to onTryNowClick; hiding the bar is left to the caller setting showBar to false.
 */
package com.evbetia.player.app.onboarding.ui.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingDialog
import com.evbetia.player.app.onboarding.ui.theme.onboardingExternalLink
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite

/**
 * Bar at the bottom of the screen while the server can't be reached: the time to the next
 * attempt and a button that tries at once.
 */
@Composable
fun NetworkConnectionStatusBar(showBar: Boolean, timeRemaining: String, onTryNowClick: () -> Unit) {
    // Strings are read from the Context's resources on each recomposition rather than through
    // stringResource.
    val context = LocalContext.current
    // Fills the space it is given so the bar can be aligned to that space's bottom edge.
    Box(modifier = Modifier.fillMaxSize()) {
        // The slide offset lambda returns the bar's full height, so it enters from just below its
        // resting place and leaves downward; both phases last 1000 ms.
        AnimatedVisibility(
            visible = showBar,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = tween(1000)) { it } + fadeIn(tween(1000)),
            exit = slideOutVertically(animationSpec = tween(1000)) { it } + fadeOut(tween(1000))
        ) {
            // Paddings, sizes and font sizes go through dpForScreen and spForScreen, so the whole
            // bar scales with the screen's shorter side.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(onboardingDialog)
                    .padding(horizontal = 24.dpForScreen(), vertical = 8.dpForScreen()),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, with no content description; the message next to it
                // carries the meaning.
                Image(
                    painter = painterResource(id = R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(18.dpForScreen())
                )
                Spacer(modifier = Modifier.width(8.dpForScreen()))
                // timeRemaining is inserted as the format argument exactly as given, so any
                // formatting of the time is up to the caller.
                Text(
                    text = context.getString(R.string.onboarding_network_issue_bar_message, timeRemaining),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = onboardingTextWhite,
                        fontSize = 16.spForScreen(),
                        fontFamily = barlowFamily
                    )
                )
                Spacer(modifier = Modifier.width(8.dpForScreen()))
                // The label uses the link color and bold weight to set it apart from the message.
                TextButton(onClick = onTryNowClick) {
                    Text(
                        text = context.getString(R.string.onboarding_network_issue_bar_button),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = onboardingExternalLink,
                            fontSize = 16.spForScreen(),
                            fontWeight = FontWeight.Bold,
                            fontFamily = barlowFamily
                        )
                    )
                }
            }
        }
    }
}
