/*
 * Builds the rendering mask for a widget from its clip path and corner radii, scaled either by the
 * model's own scale or by factors the caller gives; a widget with neither a clip path nor any
 * rounded corner gets the shared empty mask.
 */
package com.evbetia.player.ui.widget.base

import com.evbetia.player.model.widget.base.WidgetModel
import com.evbetia.player.ui.view.RenderMaskSpec

object WidgetRenderMask {
    @JvmStatic
    fun create(model: WidgetModel<*>): RenderMaskSpec {
        val scale = model.modelScale
        return create(model, scale.sx(1.0f), scale.sy(1.0f))
    }

    @JvmStatic
    fun create(model: WidgetModel<*>, scaleX: Float, scaleY: Float): RenderMaskSpec {
        val cornerRadii = model.normalizedCornerRadii
        val clipPath = model.clipPath

        val hasRoundCorner = cornerRadii.any { it > 0.0f }
        if (clipPath == null && !hasRoundCorner) {
            return RenderMaskSpec.EMPTY
        }

        // Each radius becomes an x,y pair, so radii [4,0,0,0] with scale 2 and 3 give
        // [8,12,0,0,0,0,0,0].
        val expandedCornerRadii = FloatArray(cornerRadii.size * 2)
        cornerRadii.forEachIndexed { index, radius ->
            expandedCornerRadii[index*2] = radius * scaleX
            expandedCornerRadii[index*2 + 1] = radius * scaleY
        }
        return RenderMaskSpec(clipPath, scaleX, scaleY, expandedCornerRadii)
    }
}
