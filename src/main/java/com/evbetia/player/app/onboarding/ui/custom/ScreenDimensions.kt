package com.evbetia.player.app.onboarding.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The onboarding layouts are drawn for a screen whose shorter side is 715 dp; sizes scale with the
 * shorter side of the current screen.
 */
private const val DESIGN_SHORT_SIDE_DP = 715f

@Composable
private fun screenScale(): Float {
    val configuration = LocalConfiguration.current
    return minOf(configuration.screenWidthDp, configuration.screenHeightDp) / DESIGN_SHORT_SIDE_DP
}

@Composable
fun dpForScreen(value: Int): Dp = (value * screenScale()).dp

@Composable
@JvmName("dpForScreenOf")
fun Int.dpForScreen(): Dp = dpForScreen(this)

@Composable
fun spForScreen(value: Int): TextUnit = (value * screenScale()).sp

@Composable
@JvmName("spForScreenOf")
fun Int.spForScreen(): TextUnit = spForScreen(this)

@Composable
fun lineHeightForScreen(value: Int): TextUnit = spForScreen(value)

@Composable
@JvmName("lineHeightForScreenOf")
fun Int.lineHeightForScreen(): TextUnit = lineHeightForScreen(this)
