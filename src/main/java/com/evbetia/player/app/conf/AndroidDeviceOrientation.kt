/*
 * Maps stored orientation strings to enum entries, and gives the extra view rotation in degrees
 * for the software-rotated entries. All other entries need no rotation.
 */
package com.evbetia.player.app.conf

import kotlin.jvm.JvmStatic

@Suppress("ConstructorParameterNaming")
enum class AndroidDeviceOrientation(val value: String) {
    SENSOR("Sensor"),
    LANDSCAPE("Landscape"),
    PORTRAIT("Portrait"),
    REVERSE_LANDSCAPE("ReverseLandscape"),
    REVERSE_PORTRAIT("ReversePortrait"),

    SOFTWARE_PORTRAIT("SoftwarePortrait"),
    SOFTWARE_REVERSE_LANDSCAPE("SoftwareReverseLandscape"),
    SOFTWARE_REVERSE_PORTRAIT("SoftwareReversePortrait"),

    ;

    companion object {
        @JvmStatic
        fun getOrientation(orientation: String?): AndroidDeviceOrientation {
            // The match on value is exact and case-sensitive, so null or unknown text such as
            // "landscape" falls back to SENSOR.
            return entries.firstOrNull { it.value == orientation }
                ?: SENSOR
        }

        @JvmStatic
        fun getViewRotation(orientation: AndroidDeviceOrientation): Int {
            // For example, SOFTWARE_REVERSE_LANDSCAPE gives 180, while PORTRAIT and every
            // non-software entry give 0.
            return when (orientation) {
                SOFTWARE_PORTRAIT -> 90
                SOFTWARE_REVERSE_LANDSCAPE -> 180
                SOFTWARE_REVERSE_PORTRAIT -> 270
                else -> 0
            }
        }
    }
}
