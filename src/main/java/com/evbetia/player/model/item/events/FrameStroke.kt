package com.evbetia.player.model.item.events

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped outline for a popup frame: an object type plus integer colour, alpha and weight.
 * Every field is private, so other code can only compare, hash or print an instance. equals and
 * hashCode use all four fields, and a null field hashes as 0.
 */
class FrameStroke(
        @SerializedName("objectType")
        private val objectType: String? = null,
        @SerializedName("color")
        private val color: Int? = null,
        @SerializedName("alpha")
        private val alpha: Int? = null,
        @SerializedName("weight")
        private val weight: Int? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrameStroke) return false
        return objectType == other.objectType && color == other.color && alpha == other.alpha && weight == other.weight
    }

    override fun hashCode(): Int {
        var result = objectType?.hashCode() ?: 0
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (alpha?.hashCode() ?: 0)
        result = 31 * result + (weight?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FrameStroke(objectType=$objectType, color=$color, alpha=$alpha, weight=$weight)"
    }
}
