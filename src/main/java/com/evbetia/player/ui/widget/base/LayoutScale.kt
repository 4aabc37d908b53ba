/*
 * Holds a widget's own X and Y scale factors together with a compound scale that multiplies in
 * every ancestor's scale. create derives the compound values from a parent scale, noScale hands
 * out one shared unit scale marked as not initialized, and equals and hashCode compare all five
 * fields.
 */
package com.evbetia.player.ui.widget.base

class LayoutScale(
    val rootScaleX: Float,
    val rootScaleY: Float,
    /** Compound scale x includes all parent's scales applied recursively */
    val compoundScaleX: Float,
    val compoundScaleY: Float,
    val isInitialized: Boolean = true
) {

    companion object {

        /**
         * A single shared instance flagged as uninitialized, so create treats any child of it as
         * having no parent scale.
         */
        private val NO_SCALE_LAYOUT = LayoutScale(1f, 1f, 1f, 1f, false)

        @JvmStatic
        fun noScale(): LayoutScale {
            return NO_SCALE_LAYOUT
        }

        @JvmStatic
        fun create(rootScaleX: Float, rootScaleY: Float, parentScale: LayoutScale, isInitialized: Boolean): LayoutScale {
            // An uninitialized parent contributes nothing, so compound equals root; otherwise a
            // parent compound of 2 and a root of 0.5 give a compound of 1.0.
            return if (parentScale.isInitialized) LayoutScale(
                rootScaleX,
                rootScaleY,
                parentScale.compoundScaleX * rootScaleX,
                parentScale.compoundScaleY * rootScaleY,
                isInitialized
            ) else LayoutScale(
                rootScaleX,
                rootScaleY,
                rootScaleX,
                rootScaleY,
                isInitialized
            )
        }
    }

    /**
     * Builds a top-level scale where compound equals root and isInitialized defaults to true.
     */
    constructor(rootScaleX: Float, rootScaleY: Float)
            : this(rootScaleX, rootScaleY, rootScaleX, rootScaleY)

    override fun equals(other: Any?): Boolean {
        return other is LayoutScale &&
                rootScaleX == other.rootScaleX &&
                rootScaleY == other.rootScaleY &&
                compoundScaleX == other.compoundScaleX &&
                compoundScaleY == other.compoundScaleY &&
                isInitialized == other.isInitialized
    }

    fun notEquals(other: Any?): Boolean {
        return !equals(other)
    }

    fun isNotInitialized(): Boolean {
        return !isInitialized
    }

    override fun hashCode(): Int {
        var result = rootScaleX.hashCode()
        result = result * 31 + rootScaleY.hashCode()
        result = result * 31 + compoundScaleX.hashCode()
        result = result * 31 + compoundScaleY.hashCode()
        result = result * 31 + isInitialized.hashCode()
        return result
    }
}
