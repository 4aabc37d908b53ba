/*
 * Declares one two-weight Barlow font family for Compose text.
 */
package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.evbetia.player.R

/**
 * Normal and Bold text use the matching Barlow resource, and Compose picks the closer of these two
 * for any other weight.
 */
val barlowFamily = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_bold, FontWeight.Bold),
)
