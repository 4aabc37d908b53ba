/*
 * Start and end values for each axis plus a position pair. The position pair defaults to 0.5, and
 * the from and to values default to 0.
 */
package com.evbetia.player.ui.transition.animation

class ZoomAnimationParameters(
        val fromX: Float = 0.0f,
        val fromY: Float = 0.0f,
        val toX: Float = 0.0f,
        val toY: Float = 0.0f,
        val positionX: Float = 0.5f,
        val positionY: Float = 0.5f,
        duration: Long = AnimationParameters.defaultDuration
) : AnimationParameters(duration)
