/*
 * Base for animation parameters, with duration defaulting to the shared 1000.
 */
package com.evbetia.player.ui.transition.animation

open class AnimationParameters(open val duration: Long = defaultDuration) {
    companion object {
        val defaultDuration = 1000L
    }
}
