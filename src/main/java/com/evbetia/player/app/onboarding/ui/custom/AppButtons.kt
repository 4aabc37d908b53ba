/*
 * Builds the onboarding buttons as thin wrappers around Material 3 `Button`: a primary button and
 * two `SecondaryButton` overloads. Each lays out an optional tinted drawable icon, a spacer, and
 * then centred text, with sizes taken from `dpForScreen` and `spForScreen`. The primary button can
 * swap its content for a spinning loader. The second `SecondaryButton` overload sizes itself from
 * the screen height it is given and restyles itself from hover state, which one interaction source
 * feeds to both the hover modifier and the button.
 */
package com.evbetia.player.app.onboarding.ui.custom

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.ui.theme.onboardingBackground
import com.evbetia.player.app.onboarding.ui.theme.onboardingSecondaryButton
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextBlack
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingViewWhite

/**
 * `showLoader` only changes the content and does not touch `enabled`, so the button stays
 * clickable while the loader shows unless the caller also passes `enabled = false`.
 */
@Composable
fun PrimaryButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: Int? = null,
    iconDescription: String? = null,
    iconTint: Color = onboardingBackground,
    iconSize: Dp = dpForScreen(24),
    iconTextSpace: Dp = dpForScreen(8),
    text: String,
    textSize: TextUnit = spForScreen(16),
    textColor: Color = onboardingTextBlack,
    containerColor: Color = onboardingViewWhite,
    showLoader: Boolean = false,
    action: () -> Unit
) {
    // The disabled container reuses the caller's container colour at half alpha, so a white
    // container becomes 50% white when disabled rather than switching to a theme colour.
    Button(
        onClick = { action() },
        modifier = modifier.height(dpForScreen(50)),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            disabledContainerColor = containerColor.copy(alpha = 0.5f)
        )
    ) {
        // The loader replaces both the icon and the text, while the height stays fixed at
        // `dpForScreen(50)`, so toggling it does not change the button's size.
        if (showLoader) {
            SpinningLoadingCircle(
                color = colorResource(R.color.brandColor),
                dpForScreen(40)
            )
        } else {
            // `icon` is a drawable resource id, and the spacer is added only alongside it, so
            // text-only buttons get no leading gap before the label.
            if (icon != null) {
                Image(
                    painter = painterResource(id = icon),
                    contentDescription = iconDescription,
                    modifier = Modifier
                        .size(iconSize),
                    colorFilter = ColorFilter.tint(iconTint)
                )
                Spacer(modifier = Modifier.width(iconTextSpace))
            }
            Text(
                text = text,
                color = textColor,
                fontSize = textSize,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

/**
 * Works like `PrimaryButton` but has no loader, draws its label in `barlowFamily`, and sets its
 * own content padding.
 */
@Composable
fun SecondaryButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: Int? = null,
    iconDescription: String? = null,
    iconTint: Color = onboardingViewWhite,
    iconSize: Dp = dpForScreen(24),
    iconTextSpace: Dp = dpForScreen(8),
    text: String,
    textSize: TextUnit = spForScreen(16),
    textColor: Color = onboardingTextWhite,
    containerColor: Color = onboardingSecondaryButton,
    action: () -> Unit
) {

    // Start padding is 14 with an icon and 18 without, so an icon sits slightly closer to the edge
    // than a bare label would; top and bottom are 12 and end is 18.
    Button(
        onClick = { action() },
        modifier = modifier.height(dpForScreen(50)),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            disabledContainerColor = containerColor.copy(alpha = 0.5f)
        ),
        contentPadding = PaddingValues(start = if (icon != null) dpForScreen(14) else dpForScreen(18),
            top = dpForScreen(12), end = dpForScreen(18),
            bottom = dpForScreen(12))
    ) {
        if (icon != null) {
            Image(
                painter = painterResource(id = icon),
                contentDescription = iconDescription,
                modifier = Modifier
                    .size(iconSize),
                colorFilter = ColorFilter.tint(iconTint)
            )
            Spacer(modifier = Modifier.width(iconTextSpace))
        }
        Text(
            text = text,
            color = textColor,
            fontSize = textSize,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                textAlign = TextAlign.Center
            )
        )
    }
}

/**
 * Height and icon size are fractions of `configuration.screenHeightDp` instead of fixed values.
 * For example, a portrait screen 800 dp tall gives a 32 dp button with a 12 dp icon, and a
 * landscape screen 400 dp tall gives 30 dp with a 10 dp icon.
 */
@Composable
fun SecondaryButton(
    modifier: Modifier = Modifier,
    isLandscape: Boolean,
    configuration: Configuration,
    enabled: Boolean = true,
    icon: Int? = null,
    iconDescription: String? = null,
    iconTextSpace: Dp = dpForScreen(8),
    text: String,
    textSize: TextUnit = spForScreen(16),
    action: () -> Unit
) {

    // The same remembered source goes to both `hoverable` and `Button`, so
    // `collectIsHoveredAsState` sees the hover events and recomposes the colours when they change.
    val hoverInteractionSource = remember { MutableInteractionSource() }
    val isHovered by hoverInteractionSource.collectIsHoveredAsState()
    // When hovered, the button shows black text and icon on a white fill with a transparent
    // border. Otherwise it shows a white outline and white text on a transparent fill.
    val textAndIconColor = if (isHovered) Color.Black else onboardingTextWhite
    val containerColor = if (isHovered) Color.White else Color.Transparent
    val borderColor = if (isHovered) Color.Transparent else onboardingTextWhite

    // Passing `enabled` to `hoverable` stops hover tracking while the button is disabled, so a
    // disabled button keeps the transparent, outlined look.
    Button(
        onClick = { action() },
        modifier = modifier.height(if (isLandscape) (configuration.screenHeightDp * 0.075).dp else (configuration.screenHeightDp * 0.04).dp)
            .hoverable(interactionSource = hoverInteractionSource, enabled = enabled),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            disabledContainerColor = Color.Transparent
        ),
        border = BorderStroke(dpForScreen(1), borderColor),
        contentPadding = PaddingValues(start = dpForScreen(if (icon != null) 14 else 18),
            top = dpForScreen(12), end = dpForScreen(18),
            bottom = dpForScreen(12)),
        interactionSource = hoverInteractionSource
    ) {
        // The icon size follows the same screen-height rule as the button: 2.5% of the height in
        // landscape and 1.5% in portrait.
        if (icon != null) {
            Image(
                painter = painterResource(id = icon),
                contentDescription = iconDescription,
                modifier = Modifier.size(if (isLandscape) (configuration.screenHeightDp * 0.025).dp else (configuration.screenHeightDp * 0.015).dp),
                colorFilter = ColorFilter.tint(textAndIconColor)
            )
            Spacer(modifier = Modifier.width(iconTextSpace))
        }
        // The label takes the same hover-dependent colour as the icon tint, so the two always
        // switch together.
        Text(
            text = text,
            color = textAndIconColor,
            fontSize = textSize,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                textAlign = TextAlign.Center
            )
        )
    }
}
