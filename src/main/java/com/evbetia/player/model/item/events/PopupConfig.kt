/*
 * Gson-mapped description of a popup: where it sits, how its background and frame look, and how it
 * animates in. position, backgroundFill and frameStroke default to empty instances rather than
 * null, so callers can read position and backgroundFill without null checks. Equality is
 * structural and calls the nested classes' equals, so two configs match only when every nested
 * field matches too. configName, frameStroke, animationDuration and sound are private, so outside
 * code sees them only through equals, hashCode and toString.
 */
package com.evbetia.player.model.item.events

import com.google.gson.annotations.SerializedName

class PopupConfig(
        @SerializedName("configName")
        private val configName: String? = null,
        @SerializedName("position")
        val position: Position = Position(),
        @SerializedName("backgroundFill")
        val backgroundFill: BackgroundFill = BackgroundFill(),
        @SerializedName("frameStroke")
        private val frameStroke: FrameStroke = FrameStroke(),
        @SerializedName("animationType")
        val animationType: String? = null,
        @SerializedName("animationDuration")
        private val animationDuration: Float? = null,
        @SerializedName("sound")
        private val sound: String? = null
) {

    /**
     * Plain vals rather than const, so Java callers reach them through getters on the companion.
     */
    companion object {
        val fadeIn = "fadeIn"
        val slideLeft = "slideLeft"
        val slideRight = "slideRight"
        val slideUp = "slideUp"
        val slideDown = "slideDown"
        val zoomIn = "zoomIn"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PopupConfig) return false
        return configName == other.configName && position == other.position && backgroundFill == other.backgroundFill && frameStroke == other.frameStroke && animationType == other.animationType && animationDuration == other.animationDuration && sound == other.sound
    }

    override fun hashCode(): Int {
        var result = configName?.hashCode() ?: 0
        // The nested objects are non-null types, so they are hashed without the null guard used
        // for the other fields.
        result = 31 * result + position.hashCode()
        result = 31 * result + backgroundFill.hashCode()
        result = 31 * result + frameStroke.hashCode()
        result = 31 * result + (animationType?.hashCode() ?: 0)
        result = 31 * result + (animationDuration?.hashCode() ?: 0)
        result = 31 * result + (sound?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PopupConfig(configName=$configName, position=$position, backgroundFill=$backgroundFill, frameStroke=$frameStroke, animationType=$animationType, animationDuration=$animationDuration, sound=$sound)"
    }
}
