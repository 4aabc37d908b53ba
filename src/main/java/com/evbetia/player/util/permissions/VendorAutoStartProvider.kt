/*
 * Contract for one vendor's way to check and request starting the app at boot.
 */
package com.evbetia.player.util.permissions

interface VendorAutoStartProvider {
    fun supports(): Boolean
    fun canAutoStart(): Boolean
    suspend fun requestAutoStart(): Boolean
}
