/*
 * Device action outcome: success with optional data (null by default), a permission request, or an
 * error.
 */
package com.evbetia.player.app.service.devicemanagement

sealed interface DeviceActionResult {
    data class Success<T>(val data: T? = null) : DeviceActionResult
    data class RequirePermission(val request: DevicePermissionRequest) : DeviceActionResult
    data class Error(val cause: DeviceActionError) : DeviceActionResult
}
