/*
 * Maps string values to fit, fill or stretch. fromValue needs an exact, case-sensitive match and
 * falls back to FIT.
 */
package com.evbetia.player.ui.view

enum class AdjustmentType(val value: String) {
    FIT("fit"),
    FILL("fill"),
    STRETCH("stretch");

    companion object {
        @JvmStatic
        fun fromValue(value: String) = entries.find { it.value == value } ?: FIT
    }
}
