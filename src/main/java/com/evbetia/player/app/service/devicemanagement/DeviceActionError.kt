/*
 * Classifies a failed device action; only the System case carries a throwable.
 */
package com.evbetia.player.app.service.devicemanagement

sealed interface DeviceActionError {
    data object NotSupported : DeviceActionError
    data object PermissionDenied : DeviceActionError
    data class System(val throwable: Throwable) : DeviceActionError
}
