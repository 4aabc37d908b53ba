/*
 * Gson-mapped placement box for a popup, with units defaulting to "percent" and every edge and
 * size to 0.
 */
package com.evbetia.player.model.item.events

import com.google.gson.annotations.SerializedName

class Position(
        @SerializedName("units")
        val units: String = "percent",
        @SerializedName("top")
        val top: Float = 0.0f,
        @SerializedName("left")
        val left: Float = 0.0f,
        @SerializedName("width")
        val width: Float = 0.0f,
        @SerializedName("height")
        val height: Float = 0.0f) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Position) return false
        // compareTo gives a total order on floats, so NaN equals NaN and 0.0f differs from -0.0f.
        // This matches Float.hashCode, which works from the bit pattern, so equal positions always
        // hash equally.
        return units == other.units && top.compareTo(other.top) == 0 && left.compareTo(other.left) == 0 && width.compareTo(other.width) == 0 && height.compareTo(other.height) == 0
    }

    override fun hashCode(): Int {
        // units is non-null, so it is hashed directly.
        var result = units.hashCode()
        result = 31 * result + top.hashCode()
        result = 31 * result + left.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String {
        return "Position(units=$units, top=$top, left=$left, width=$width, height=$height)"
    }
}
