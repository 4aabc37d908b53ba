/*
 * Callbacks for start, repeat and end, each given the animation that fired.
 */
package com.evbetia.player.ui.transition.animation

interface IAnimationListener {
    fun onAnimationEnd(animation: IAnimation)
    fun onAnimationRepeat(animation: IAnimation)
    fun onAnimationStart(animation: IAnimation)
}
