/*
 * Reads the current volume asynchronously; the result is nullable.
 */
package com.evbetia.player.app.service.devicemanagement

interface DeviceVolumeProvider {
    suspend fun currentVolume(): Int?
}
