/*
 * Wraps a platform animation, exposed raw as nativeAnimation; the listener may be null.
 */
package com.evbetia.player.ui.transition.animation

interface IAnimation {
    fun setAnimationListener(animationListener: IAnimationListener?)
    fun start()
    fun cancel()
    val nativeAnimation: Any
}
