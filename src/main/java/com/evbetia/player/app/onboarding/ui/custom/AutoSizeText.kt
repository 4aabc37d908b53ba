/*
 * Fits the text by a feedback loop: each layout reports overflow, the callback cuts the font size,
 * and the changed style forces another layout until the text fits.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.TextStyle

/**
 * Text that shrinks its font until it fits in maxLines; nothing is drawn while it still
 * overflows.
 */
@Composable
fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle
) {
    // Keyed on text and style, so a new text or style restarts shrinking from the caller's size.
    var textStyle by remember(text, style) { mutableStateOf(style) }
    var readyToDraw by remember(text, style) { mutableStateOf(false) }
    Text(
        text = text,
        modifier = modifier.drawWithContent { if (readyToDraw) drawContent() },
        maxLines = maxLines,
        softWrap = maxLines > 1,
        style = textStyle,
        onTextLayout = { result ->
            if (result.hasVisualOverflow && textStyle.fontSize.value > 1f) {
                // Each overflowing pass scales by 0.9, so 20 sp becomes 18, then 16.2. Shrinking
                // stops and drawing starts once the size is 1 or below, even if it still
                // overflows.
                textStyle = textStyle.copy(fontSize = textStyle.fontSize * 0.9f)
            } else {
                readyToDraw = true
            }
        }
    )
}
