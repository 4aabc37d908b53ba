/*
 * Holds text box insets as raw JSON and turns them into pixel values. A number is taken as pixels
 * and passed through the scale: sx for left and right, sy for top and bottom, or unchanged without
 * a scale. A string such as "1.5em" is multiplied by the font size and is not scaled. Null,
 * non-primitive, unparsable or non-finite values give 0.
 */
package com.evbetia.player.model.widget.base

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.Expose

class TextBoxInsets(
    @Expose
    var left: JsonElement? = null,
    @Expose
    var top: JsonElement? = null,
    @Expose
    var right: JsonElement? = null,
    @Expose
    var bottom: JsonElement? = null
) {
    fun resolve(
        effectiveFontSizePx: Float,
        scale: ScaleTransform?
    ): ResolvedTextBoxInsets =
        ResolvedTextBoxInsets(
            left = left.resolveValue(effectiveFontSizePx) { scale?.sx(it) ?: it },
            top = top.resolveValue(effectiveFontSizePx) { scale?.sy(it) ?: it },
            right = right.resolveValue(effectiveFontSizePx) { scale?.sx(it) ?: it },
            bottom = bottom.resolveValue(effectiveFontSizePx) { scale?.sy(it) ?: it }
        )

    private fun JsonElement?.resolveValue(
        effectiveFontSizePx: Float,
        scalePixels: (Float) -> Float
    ): Float {
        val primitive = this?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asJsonPrimitive
            ?: return 0f
        return when {
            primitive.isNumber -> primitive.floatOrNull()?.let(scalePixels)
            // With a 20px font, "1.5em" gives 30, "2EM" and ".5em" also match, and negative values
            // are kept.
            primitive.isString -> resolveEm(primitive.asString, effectiveFontSizePx)
            else -> null
        }?.takeIf { it.isFinite() } ?: 0f
    }

    private fun resolveEm(value: String, effectiveFontSizePx: Float): Float? {
        // A non-finite font size makes every em value fall back to 0.
        if (!effectiveFontSizePx.isFinite()) return null
        return EM_VALUE.matchEntire(value.trim())
            ?.groupValues
            ?.get(1)
            ?.toFloatOrNull()
            ?.times(effectiveFontSizePx)
    }

    private fun JsonPrimitive.floatOrNull(): Float? =
        try {
            asFloat.takeIf(Float::isFinite)
        } catch (_: NumberFormatException) {
            null
        }

    private companion object {
        val EM_VALUE = Regex("^([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))em$", RegexOption.IGNORE_CASE)
    }
}
