/*
 * Builds alpha, scale and translate animations from their parameter objects, each returned as an
 * IAnimation. Scale takes ZoomAnimationParameters.
 */
package com.evbetia.player.ui.transition.animation

interface IAnimationFactory {
    fun createAlphaAnimation(parameters: AlphaAnimationParameters): IAnimation
    fun createScaleAnimation(parameters: ZoomAnimationParameters): IAnimation
    fun createTranslateAnimation(parameters: TranslateAnimationParameters): IAnimation
}
