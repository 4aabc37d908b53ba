/*
 * Gson-mapped fill colour and opacity for a popup background, compared by value. Every field is
 * nullable and defaults to null. equals and hashCode cover all three fields, including the private
 * objectType, so they stay consistent when PopupConfig compares or hashes its backgroundFill.
 */
package com.evbetia.player.model.item.events

import com.google.gson.annotations.SerializedName

class BackgroundFill(

        @SerializedName("objectType")
        private val objectType: String? = null,
        @SerializedName("color")
        val color: Int? = null,
        @SerializedName("alpha")
        val alpha: Float? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BackgroundFill) return false
        return objectType == other.objectType && color == other.color && alpha == other.alpha
    }

    override fun hashCode(): Int {
        // A null field hashes as 0, so an all-null instance hashes to 0.
        var result = objectType?.hashCode() ?: 0
        result = 31 * result + (color?.hashCode() ?: 0)
        result = 31 * result + (alpha?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BackgroundFill(objectType=$objectType, color=$color, alpha=$alpha)"
    }
}
