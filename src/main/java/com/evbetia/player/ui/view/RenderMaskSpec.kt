/*
 * Holds a clip path, an x/y scale and eight corner radii as an immutable value whose equality and
 * hash compare the radii by content. The radii array is copied when the spec is built and again on
 * each read, so no caller can change the stored values.
 */
package com.evbetia.player.ui.view

class RenderMaskSpec(
    val clipPath: String?,
    val scaleX: Float,
    val scaleY: Float,
    cornerRadii: FloatArray,
) {
    /**
     * copyOf(8) truncates or zero-pads the input to exactly eight entries, so a four-value array
     * [a, b, c, d] becomes [a, b, c, d, 0, 0, 0, 0].
     */
    private val radii = cornerRadii.copyOf(8)

    val cornerRadii: FloatArray
        get() = radii.copyOf()

    val hasClipPath : Boolean
        get() = !clipPath.isNullOrBlank()

    val hasRoundedCorners : Boolean
        get() = radii.any { it > 0f }

    override fun equals(other: Any?) : Boolean {
        return  other is RenderMaskSpec &&
                clipPath == other.clipPath &&
                scaleX == other.scaleX &&
                scaleY == other.scaleY &&
                radii.contentEquals(other.radii)
    }

    override fun hashCode() : Int {
        var result = clipPath?.hashCode() ?: 0
        result = 31 * result + scaleX.hashCode()
        result = 31 * result + scaleY.hashCode()
        result = 31 * result + radii.contentHashCode()
        return result
    }

    companion object {
        @JvmField
        val EMPTY = RenderMaskSpec(
            clipPath = null,
            scaleX = 1f,
            scaleY = 1f,
            cornerRadii = FloatArray(8),
        )
    }
}
