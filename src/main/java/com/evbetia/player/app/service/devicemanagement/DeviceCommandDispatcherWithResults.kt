/*
 * Dispatcher variant exposing dispatched action outcomes as a Flow to collect.
 */
package com.evbetia.player.app.service.devicemanagement

import kotlinx.coroutines.flow.Flow

interface DeviceCommandDispatcherWithResults : DeviceCommandDispatcher {
    val results: Flow<DispatchedActionResult>
}
