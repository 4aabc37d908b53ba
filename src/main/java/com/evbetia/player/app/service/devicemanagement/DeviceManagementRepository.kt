/*
 * Clears an app's cache; the package name is optional, defaulting to null.
 */
package com.evbetia.player.app.service.devicemanagement

interface DeviceManagementRepository {
    suspend fun clearAppCache(packageName: String? = null): DeviceActionResult
}
