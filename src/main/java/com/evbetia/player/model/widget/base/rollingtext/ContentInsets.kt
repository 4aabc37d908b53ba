/*
 * Turns rolling-text content insets from raw JSON into pixel values. Only JSON numbers count, so
 * strings, em values and other types give 0. Left and right go through the scale's sx, top and
 * bottom through sy, and without a scale the number is used as is.
 */
package com.evbetia.player.model.widget.base.rollingtext

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.Expose
import com.evbetia.player.model.widget.base.ScaleTransform

class ContentInsets(
    @Expose
    var left: JsonElement? = null,
    @Expose
    var top: JsonElement? = null,
    @Expose
    var right: JsonElement? = null,
    @Expose
    var bottom: JsonElement? = null
) {
    fun resolve(scale: ScaleTransform?): ResolvedContentInsets =
        ResolvedContentInsets(
            left = left.resolveValue { scale?.sx(it) ?: it },
            top = top.resolveValue { scale?.sy(it) ?: it },
            right = right.resolveValue { scale?.sx(it) ?: it },
            bottom = bottom.resolveValue { scale?.sy(it) ?: it }
        )

    private fun JsonElement?.resolveValue(scalePixels: (Float) -> Float): Float {
        val primitive = this?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asJsonPrimitive
            ?: return 0f
        if (!primitive.isNumber) return 0f

        // Negative input, and any scaled result that is negative or not finite, becomes 0, so
        // every side ends at least 0.
        val value = primitive.floatOrNull()?.takeIf { it >= 0f } ?: return 0f
        return scalePixels(value).takeIf { it.isFinite() && it >= 0f } ?: 0f
    }

    private fun JsonPrimitive.floatOrNull(): Float? =
        try {
            asFloat.takeIf(Float::isFinite)
        } catch (_: NumberFormatException) {
            null
        }
}
