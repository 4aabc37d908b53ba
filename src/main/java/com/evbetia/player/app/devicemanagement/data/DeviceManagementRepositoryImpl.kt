/*
 * Clears the player's own content cache on the named IO dispatcher and reports the outcome as a
 * DeviceActionResult instead of throwing. Requests for any other package are refused as
 * NotSupported. A missing app context or cache manager becomes a System error. A thrown exception
 * or a false return from clearCacheDir ends as a logged System error.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.Context

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceActionError
import com.evbetia.player.app.service.devicemanagement.DeviceActionResult
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class DeviceManagementRepositoryImpl @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val logger: ILogger,
    @param:Named(DeviceManagementDispatchers.IO)
    private val ioDispatcher: CoroutineDispatcher,
) : DeviceManagementRepository {

    override suspend fun clearAppCache(packageName: String?): DeviceActionResult =
        withContext(ioDispatcher) {
            // A null package is treated as this app, so only null or the app's own package name
            // reaches the clearing step.
            if (packageName != null && packageName != context.packageName) {
                logger.warn(
                    this,
                    "clearAppCache unsupported for package $packageName"
                )
                return@withContext DeviceActionResult.Error(DeviceActionError.NotSupported)
            }
            val cacheManager = AppContext.getInstance()?.cacheManager
                ?: return@withContext DeviceActionResult.Error(
                    DeviceActionError.System(IllegalStateException("content cache unavailable"))
                )
            runCatching {
                // A false return is turned into an exception so the getOrElse branch below handles
                // it the same way as a thrown failure.
                if (!cacheManager.clearCacheDir()) {
                    throw IllegalStateException("content cache clean failed")
                }
                logger.info(
                    this,
                    "Application cache cleared successfully"
                )
                DeviceActionResult.Success(Unit)
            }.getOrElse { error ->
                logger.warn(this, "Cache clearing failed", error)
                DeviceActionResult.Error(DeviceActionError.System(error))
            }
        }
}
