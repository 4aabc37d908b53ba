@file:JvmName("Api31ImageFilterRendererKt")

package com.evbetia.player.platform.impl.ui.view.fileimage

private const val RENDER_EFFECT_SIGMA_SCALE = 0.57735f
private const val RENDER_EFFECT_SIGMA_OFFSET = 0.5f

/**
 * Converts a CSS blur sigma to a [android.graphics.RenderEffect] blur radius by inverting
 * `sigma = radius * 0.57735 + 0.5`; sigmas up to the offset yield no blur.
 */
internal fun cssSigmaToRenderEffectRadius(sigma: Float): Float =
    if (sigma <= RENDER_EFFECT_SIGMA_OFFSET) {
        // For example, sigma 1.5 gives (1.5 − 0.5) / 0.57735 ≈ 1.732.
        0f
    } else {
        (sigma - RENDER_EFFECT_SIGMA_OFFSET) / RENDER_EFFECT_SIGMA_SCALE
    }
