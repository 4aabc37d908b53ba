/*
 * Enumerates the two loading screen stages: splash, then waiting for content.
 */
package com.evbetia.player.app.onboarding.data.types

enum class LoadingScreenStage {
    Splash,
    WaitingForContent,
}
