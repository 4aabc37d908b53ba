/*
 * Adapts an android.view.animation.Animation to the IAnimation contract. start and cancel forward
 * directly, and listener callbacks are translated so that the receiver is handed this wrapper
 * rather than the platform Animation.
 */
package com.evbetia.player.platform.impl.ui.animation

import android.view.animation.Animation
import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.transition.animation.IAnimationListener

/**
 * Wraps an Android view animation behind IAnimation. nativeAnimation is this same
 * Animation object so platform code can attach it to a view.
 */
class AnimationAndroid(val androidAnimation: Animation) : IAnimation {

    override fun start() {
        androidAnimation.start()
    }

    override fun cancel() {
        androidAnimation.cancel()
    }

    /**
     * Each call installs a new adapter on the wrapped Animation and replaces any earlier one.
     * Passing null still installs an adapter, but because of the safe calls its callbacks do
     * nothing.
     */
    override fun setAnimationListener(animationListener: IAnimationListener?) {
        androidAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animationListener?.onAnimationStart(this@AnimationAndroid)
            }

            override fun onAnimationEnd(animation: Animation) {
                animationListener?.onAnimationEnd(this@AnimationAndroid)
            }

            override fun onAnimationRepeat(animation: Animation) {
                animationListener?.onAnimationRepeat(this@AnimationAndroid)
            }
        })
    }

    override val nativeAnimation: Any
        get() = androidAnimation
}
