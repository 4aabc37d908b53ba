/*
 * Device checks based on Build fields: a case-insensitive brand substring match, an exact brand
 * and model match, and a root check through RootTools.
 */
package com.evbetia.player.util

import android.os.Build
import com.stericson.RootTools.RootTools

@JvmField
val philips = "philips"

fun isPhilips(): Boolean {
    return Build.BRAND.lowercase().contains(philips)
}

private val AMAZON = "Amazon"
private val AFKLNK = "AFKLNK"

fun isAmazonDsStick(): Boolean {
    return AMAZON == Build.BRAND && AFKLNK == Build.MODEL
}

/**
 * Needs root to be available and also access to be granted.
 */
fun isRooted(): Boolean = RootTools.isRootAvailable() && RootTools.isAccessGiven()
