/*
 * Draws a horizontal row of an optional leading icon, a text label and an optional trailing icon,
 * all vertically centred. The row responds to clicks only when enabled is true.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingViewWhite

@Composable
internal fun IconWithText(
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    trailingIconRes: Int? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = false,
    contentDescription: String? = null,
    text: String,
    iconTint: Color = onboardingViewWhite,
    style: TextStyle = TextStyle(color = onboardingTextWhite, fontSize = 16.sp),
) {
    // Because enabled defaults to false, clicks are ignored unless a caller passes enabled = true
    // alongside onClick.
    Row(
        modifier = modifier.clickable(enabled = enabled, onClick = { onClick() }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no leading icon, the text starts at the row's start edge with no gap.
        if (iconRes != null) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(24.dp),
                colorFilter = ColorFilter.tint(iconTint),
            )
            // This 8dp gap exists only when a leading icon is drawn, so the text never gets an
            // empty offset.
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(
            text = text,
            style = style
        )
        // The trailing icon reuses contentDescription and iconTint, so when both icons are shown
        // they share the same accessibility label and colour.
        if (trailingIconRes != null) {
            Spacer(modifier = Modifier.width(8.dp))
            Image(
                painter = painterResource(id = trailingIconRes),
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(24.dp),
                colorFilter = ColorFilter.tint(iconTint),
            )
        }
    }
}
