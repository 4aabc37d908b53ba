/*
 * Binds to the device management service in a fixed package, hands its interface to a
 * caller-supplied block, and unbinds afterwards. withService calls connect, which suspends until
 * the ServiceConnection delivers the binder or binding fails, then wraps the binder in a
 * ServiceHandle whose release callback unbinds. The released flag is captured by releaseConnection
 * and shared by the handle, the cancellation hook and late connection callbacks, so unbind runs at
 * most once.
 */
package com.evbetia.player.app.devicemanagement.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.amazon.ads.ema.api.IDeviceManagement
import com.evbetia.player.app.log.ILogger

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

class AmazonDeviceServiceConnectorImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val logger: ILogger
) : AmazonDeviceServiceConnector {

    override suspend fun <T> withService(block: suspend (IDeviceManagement) -> T): Result<T> {
        // A failed connect returns its failure at once, and the block never runs.
        val handle = connect().getOrElse { return Result.failure(it) }
        return try {
            Result.success(block(handle.service))
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels, instead of the cancellation
            // turning into a Result.failure.
            throw exception
        } catch (exception: Throwable) {
            Result.failure(exception)
        } finally {
            // Unbinds whether the block returns, throws or is cancelled.
            handle.release()
        }
    }

    private suspend fun connect(): Result<ServiceHandle> = suspendCancellableCoroutine { continuation ->
        // Guards against unbinding the same connection more than once
        var released = false
        lateinit var serviceConnection: ServiceConnection
        fun releaseConnection() {
            if (released) return
            released = true
            try {
                context.unbindService(serviceConnection)
            } catch (exception: Throwable) {
                logger.warn(this, "Failed to unbind Amazon device management service", exception)
            }
        }

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The caller may have been cancelled before the binder arrived, so the binding is
                // dropped here instead of being handed out.
                if (!continuation.isActive) {
                    releaseConnection()
                    return
                }
                val managementService = IDeviceManagement.Stub.asInterface(service)
                continuation.resume(
                    Result.success(
                        ServiceHandle(
                            service = managementService,
                            release = ::releaseConnection
                        )
                    )
                )
            }

            // This only logs and never resumes the continuation, so the handle already given out
            // stays in use.
            override fun onServiceDisconnected(name: ComponentName?) {
                logger.warn(this@AmazonDeviceServiceConnectorImpl, "Amazon device management service disconnected: $name")
            }
        }

        val intent = Intent().apply {
            setClassName(SERVICE_PACKAGE, SERVICE_CLASS)
        }
        val bound = try {
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (exception: Throwable) {
            // Nothing was bound when bindService throws, so there is no unbind here.
            continuation.resume(Result.failure(exception))
            return@suspendCancellableCoroutine
        }
        if (!bound) {
            continuation.resume(Result.failure(IllegalStateException("Failed to bind Amazon device management service")))
        } else {
            // This is registered only after a successful bind, so cancelling while waiting for the
            // connection unbinds; the released flag stops a later release from unbinding again.
            continuation.invokeOnCancellation { releaseConnection() }
        }
    }

    data class ServiceHandle(
        val service: IDeviceManagement,
        val release: () -> Unit
    )

    companion object {
        private const val SERVICE_PACKAGE = "com.amazon.ads.ema.sys"
        private const val SERVICE_CLASS = "com.amazon.ads.ema.service.DeviceManagementService"
    }
}
