/*
 * Loading indicators sized from one Dp: a spinning ring whose stroke is a tenth of its size, and a
 * centered row that puts the ring before a message whose font height matches the ring.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite

@Composable
fun SpinningLoadingCircle(color: Color, size: Dp) {
    // No progress value is passed, so the ring spins indefinitely; for a 40 dp size the stroke is
    // 4 dp.
    CircularProgressIndicator(
        modifier = Modifier.size(size),
        color = color,
        strokeWidth = size / 10
    )
}

/**
 * The message with a throbber in front of it while showThrobber is true.
 */
@Composable
fun LoadingMessage(text: String, showThrobber: Boolean, color: Color, textSize: Dp) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showThrobber) {
            SpinningLoadingCircle(color = color, size = textSize)
            // The gap is half the ring's size, so a 24 dp ring is followed by 12 dp.
            Spacer(modifier = Modifier.width(textSize / 2))
        }
        // toSp divides out the user's font scale, so the text renders at textSize on screen like
        // the ring.
        Text(
            text = text,
            style = TextStyle(
                color = onboardingTextWhite,
                fontSize = with(LocalDensity.current) { textSize.toSp() },
                fontFamily = barlowFamily
            )
        )
    }
}
