/*
 * Final pixel insets for a text box, where ZERO means no inset on any side.
 */
package com.evbetia.player.model.widget.base

data class ResolvedTextBoxInsets(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    companion object {
        @JvmField
        val ZERO = ResolvedTextBoxInsets(0f, 0f, 0f, 0f)
    }
}
