/*
 * Wraps content in a Material 3 dark scheme with the onboarding background, dialog surface and
 * white text; all other roles keep the dark defaults.
 */
package com.evbetia.player.app.onboarding.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val onboardingColorScheme = darkColorScheme(
    background = onboardingBackground,
    surface = onboardingDialog,
    onBackground = onboardingTextWhite,
    onSurface = onboardingTextWhite,
)

@Composable
fun PlayerjavaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = onboardingColorScheme,
        content = content
    )
}
