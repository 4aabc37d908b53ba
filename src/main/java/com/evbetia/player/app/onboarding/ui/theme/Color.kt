package com.evbetia.player.app.onboarding.ui.theme

import androidx.compose.ui.graphics.Color

val onboardingBackground = Color(0xFF111827)
val onboardingDialog = Color(0xFF1F2937)
val onboardingViewWhite = Color(0xFFFFFFFF)
val onboardingTextWhite = Color(0xFFFFFFFF)
val onboardingTextDirtyWhite = Color(0xFFD1D5DB)
val onboardingTextBlack = Color(0xFF000000)
val onboardingSecondaryButton = Color(0xFF374151)
val onboardingExternalLink = Color(0xFF60A5FA)

// backdrop of the auto-play dialog, from gradientColor at the top to backgroundColor
val gradientColor = Color(0x00111827)
val backgroundColor = Color(0xE6111827)
