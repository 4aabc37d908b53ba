/*
 * Start and end offsets for a move animation; all default to 0, so the defaults move nothing.
 */
package com.evbetia.player.ui.transition.animation

class TranslateAnimationParameters(
        val fromX: Float = 0.0f,
        val fromY: Float = 0.0f,
        val toX: Float = 0.0f,
        val toY: Float = 0.0f,
        duration: Long = AnimationParameters.defaultDuration
) : AnimationParameters(duration)
