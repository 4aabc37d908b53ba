/*
 * Runs a suspending block against a device management service and wraps the outcome in a Result.
 */
package com.evbetia.player.app.devicemanagement.data

import com.amazon.ads.ema.api.IDeviceManagement

interface AmazonDeviceServiceConnector {
  suspend fun <T> withService(
    block: suspend (IDeviceManagement) -> T
  ): Result<T>
}
