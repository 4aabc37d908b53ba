/*
 * Turns a filter chain into a single RenderEffect set on the ImageView. Stateless ops fold into
 * one color matrix until a blur or the chain's end flushes it as a color-filter effect. Each new
 * effect takes the previous one as input, so the chain runs in its listed order. While a blur is
 * active, the view is clipped to its bounds. The outline settings changed for that are remembered
 * so that clear, or a later apply without blur, can restore them.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.RequiresApi
import com.evbetia.player.ui.view.ImageFilterChain
import com.evbetia.player.ui.view.ImageFilterOperation
import kotlin.math.abs

/**
 * Applies the filter chain to the [ImageView] itself on API 31+ using [RenderEffect]:
 * consecutive color-matrix ops are fused into a single [ColorMatrixColorFilter] and blur
 * becomes a [RenderEffect.createBlurEffect].
 */
@RequiresApi(Build.VERSION_CODES.S)
internal class Api31ImageFilterRenderer(
    private val imageView: ImageView,
) : ImageFilterEffectRenderer {
    /**
     * Non-null only while this renderer has swapped a BACKGROUND outline provider for BOUNDS;
     * holds the provider to put back.
     */
    private var rendererOutlineProvider: ViewOutlineProvider? = null
    /**
     * True only if this renderer turned clipToOutline on, so it never turns off clipping the view
     * already had.
     */
    private var rendererEnabledClipping = false

    override fun apply(
        chain: ImageFilterChain,
        scaleX: Float,
        scaleY: Float,
    ) {
        var effect: RenderEffect? = null
        var colorMatrix = AndroidImageFilterMatrix.identity()

        // Emits the pending matrix as an effect fed by the previous one, then resets it; an
        // identity matrix is skipped, so neutral ops add no effect.
        fun flushColorMatrix() {
            if (!AndroidImageFilterMatrix.isIdentity(colorMatrix)) {
                val filter = ColorMatrixColorFilter(ColorMatrix(colorMatrix))
                effect = effect?.let { RenderEffect.createColorFilterEffect(filter, it) }
                    ?: RenderEffect.createColorFilterEffect(filter)
                colorMatrix = AndroidImageFilterMatrix.identity()
            }
        }

        var hasBlurEffect = false
        for (operation in chain.operations) {
            if (operation is ImageFilterOperation.Blur) {
                // Color ops listed before a blur are flushed first so they run before it.
                flushColorMatrix()
                // abs because a negative scale only mirrors. Example: radiusPx 10 at scale 1 gives
                // sigma 10 and a radius of about 16.45; at scale 0.04, sigma 0.4 gives 0, so no
                // blur.
                val radiusX = cssSigmaToRenderEffectRadius(operation.radiusPx * abs(scaleX))
                val radiusY = cssSigmaToRenderEffectRadius(operation.radiusPx * abs(scaleY))
                if (radiusX > 0f || radiusY > 0f) {
                    effect = effect?.let {
                        RenderEffect.createBlurEffect(radiusX, radiusY, it, Shader.TileMode.CLAMP)
                    } ?: RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP)
                    hasBlurEffect = true
                }
            } else {
                // The new op is the outer matrix, so it runs after those already accumulated.
                AndroidImageFilterMatrix.forOperation(operation)?.let { colorMatrix = AndroidImageFilterMatrix.concatenate(it, colorMatrix) }
            }
        }
        flushColorMatrix()
        // Only a blur that produced a radius turns clipping on; otherwise any clipping set earlier
        // is undone.
        if (hasBlurEffect) {
            enableBlurClipping()
        } else {
            clearBlurClipping()
        }
        // A null effect, from an empty or all-neutral chain, removes any earlier effect.
        imageView.setRenderEffect(effect)
    }

    override fun clear() {
        clearBlurClipping()
        imageView.setRenderEffect(null)
    }

    // Clips the view to its bounds while a blur is active, remembering what has to be restored.
    private fun enableBlurClipping() {
        // On repeat calls the provider is already BOUNDS, so the provider remembered first is
        // kept.
        if (imageView.outlineProvider == ViewOutlineProvider.BACKGROUND) {
            rendererOutlineProvider = imageView.outlineProvider
            imageView.outlineProvider = ViewOutlineProvider.BOUNDS
        }
        if (!imageView.clipToOutline) {
            imageView.clipToOutline = true
            rendererEnabledClipping = true
        }
    }

    private fun clearBlurClipping() {
        if (rendererEnabledClipping) {
            imageView.clipToOutline = false
            rendererEnabledClipping = false
        }
        rendererOutlineProvider?.let {
            // Restores only if the provider is still the BOUNDS set here; a provider changed in
            // the meantime is left alone.
            if (imageView.outlineProvider == ViewOutlineProvider.BOUNDS) {
                imageView.outlineProvider = it
            }
            rendererOutlineProvider = null
        }
    }
}

private const val RENDER_EFFECT_SIGMA_SCALE = 0.57735f
private const val RENDER_EFFECT_SIGMA_OFFSET = 0.5f

/**
 * Converts a CSS blur sigma to a [android.graphics.RenderEffect] blur radius by inverting
 * `sigma = radius * 0.57735 + 0.5`; sigmas up to the offset yield no blur.
 */
internal fun cssSigmaToRenderEffectRadius(sigma: Float): Float =
    if (sigma <= RENDER_EFFECT_SIGMA_OFFSET) {
        // Sigmas at or below 0.5, including zero and negatives, mean no blur.
        0f
    } else {
        (sigma - RENDER_EFFECT_SIGMA_OFFSET) / RENDER_EFFECT_SIGMA_SCALE
    }
