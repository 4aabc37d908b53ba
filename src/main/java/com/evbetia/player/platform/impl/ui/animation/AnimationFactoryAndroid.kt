/*
 * Builds platform view animations from the shared parameter objects and wraps them as
 * AnimationAndroid. Each create method builds a translate, scale or alpha Animation from its
 * parameters. It then passes the result through configureAnimation, which applies the duration and
 * the common fill and easing settings before wrapping.
 */
package com.evbetia.player.platform.impl.ui.animation

import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.AnimationParameters
import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.transition.animation.IAnimationFactory
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters

class AnimationFactoryAndroid : IAnimationFactory {

    /**
     * This four-float TranslateAnimation constructor treats the values as absolute pixel offsets
     * from the view's position.
     */
    override fun createTranslateAnimation(parameters: TranslateAnimationParameters): IAnimation {
        return configureAnimation(
                TranslateAnimation(
                        parameters.fromX,
                        parameters.toX,
                        parameters.fromY,
                        parameters.toY), parameters)
    }

    /**
     * The pivot values positionX and positionY are fractions of the parent's size because of
     * RELATIVE_TO_PARENT. For example, 0.5 and 0.5 pivot at the parent's centre.
     */
    override fun createScaleAnimation(parameters: ZoomAnimationParameters): IAnimation {
        return configureAnimation(ScaleAnimation(
                parameters.fromX,
                parameters.toX,
                parameters.fromY,
                parameters.toY,
                Animation.RELATIVE_TO_PARENT,
                parameters.positionX,
                Animation.RELATIVE_TO_PARENT,
                parameters.positionY
        ), parameters)
    }

    override fun createAlphaAnimation(parameters: AlphaAnimationParameters): IAnimation {
        return configureAnimation(AlphaAnimation(
                parameters.fromAlpha,
                parameters.toAlpha), parameters)
    }

    fun configureAnimation(animation: Animation, parameters: AnimationParameters): AnimationAndroid {
        animation.apply {
            duration = parameters.duration
            // Fill before and after keep the start values applied before the run and the end
            // values applied after it, so the view does not jump back when the animation ends.
            fillBefore = true
            fillAfter = true
            // A factor of 1.5 gives a stronger ease-in than the default factor of 1.
            interpolator = AccelerateInterpolator(1.5f)
        }
        return AnimationAndroid(animation)
    }

}
