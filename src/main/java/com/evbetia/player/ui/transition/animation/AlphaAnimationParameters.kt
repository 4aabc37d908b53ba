/*
 * Fade parameters, defaulting from alpha 0 to 1 over the default duration.
 */
package com.evbetia.player.ui.transition.animation

class AlphaAnimationParameters(val fromAlpha: Float = 0.0f, val toAlpha: Float = 1.0f, duration: Long = AnimationParameters.defaultDuration) : AnimationParameters(duration)
