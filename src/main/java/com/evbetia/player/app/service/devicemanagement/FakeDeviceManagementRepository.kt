package com.evbetia.player.app.service.devicemanagement

/**
 * Fake repository that returns a configurable clear-cache result.
 */
class FakeDeviceManagementRepository : DeviceManagementRepository {
    /**
     * Reassignable between calls; every clearAppCache call returns it unchanged, ignoring
     * packageName.
     */
    var clearCacheResult: DeviceActionResult = DeviceActionResult.Success(Unit)

    override suspend fun clearAppCache(packageName: String?): DeviceActionResult {
        return clearCacheResult
    }
}
