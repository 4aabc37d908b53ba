/*
 * Puts a Service into the foreground while falling back to simpler notifications when
 * startForeground throws. startServiceForeground first re-posts the last stored notification, then
 * builds a regular one through AndroidAppContext. If that fails and the SDK check passes, it tries
 * a self-built notification on channelId and finally a fixed-text notification with a platform
 * icon. Every built notification is stored in the notification field before it is posted, so the
 * next call reuses it. All failures are only logged.
 */
package com.evbetia.player.app.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build

import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.AppContext

class ForegroundServiceHelper(
    val notificationTitle: String,
    val notificationMessage: String,
    val channelId: String,
    val serviceId: Int,
    val serviceIcon: Int,
    val service: Service
) {

    /**
     * Holds the notification from the latest attempt; it is assigned before startForeground runs,
     * so it keeps a notification even when posting it threw.
     */
    var notification: Notification? = null

    /**
     * Synchronized so that concurrent callers cannot interleave their startForeground calls or
     * their writes to the notification field.
     */
    @Synchronized
    fun startServiceForeground() {
        // Try the previously created notification first
        val previousNotification = notification
        // A failed reuse is only logged, and a new notification is built either way, so a
        // successful reuse is followed by a second startForeground with the same serviceId.
        if (previousNotification != null) {
            try {
                service.startForeground(serviceId, previousNotification)
            } catch (e: Exception) {
                AppContext.logger().debug(this, "failed to reuse notification", e)
            }
        }

        // Attempt 1: regular notification
        try {
            val newNotification = createNotification(service, notificationMessage)
            notification = newNotification

            service.startForeground(serviceId, newNotification)

            AppContext.logger().debug(this, "Foreground service started successfully")

        } catch (e: Exception) {
            AppContext.logger().error(this, "Failed to start foreground service", e)

            // Attempt 2: fallback notification
            if (AndroidAppContext.isSdk26Plus()) {
                try {
                    val fallbackNotification = createFallbackNotification(service, notificationMessage)
                    notification = fallbackNotification
                    service.startForeground(serviceId, fallbackNotification)

                    AppContext.logger().info(this, "Foreground service started with fallback notification")

                } catch (fallbackError: Exception) {
                    AppContext.logger().error(this, "Even fallback notification failed", fallbackError)

                    // Attempt 3: minimal notification
                    try {
                        // This last attempt uses only fixed texts and
                        // android.R.drawable.ic_dialog_info, so it does not depend on serviceIcon
                        // or on the caller's strings.
                        val minimalNotification = createMinimalNotification()
                        notification = minimalNotification
                        service.startForeground(serviceId, minimalNotification)

                        AppContext.logger().warn(this, "Foreground service started with minimal notification")

                    } catch (minimalError: Exception) {
                        // No exception leaves this method, so a caller cannot tell whether the
                        // service actually reached the foreground.
                        AppContext.logger().error(this, "All notification attempts failed", minimalError)
                    }
                }
            }
        }
    }

    /**
     * Creates the notification using AndroidAppContext
     */
    private fun createNotification(context: Context, notificationMessage: String): Notification {
        // Uses the application context and prefixes the title with "Signage ", so a title of
        // "Player" is shown as "Signage Player".
        return AndroidAppContext.buildNotification(
            context.applicationContext,
            serviceIcon,
            "Signage $notificationTitle",
            notificationMessage,
            false
        )
    }

    /**
     * Creates a simple fallback notification
     */
    @SuppressLint("WrongConstant")
    private fun createFallbackNotification(context: Context, notificationMessage: String): Notification {
        // Registers channelId with IMPORTANCE_LOW before building. Registering an id that already
        // exists does not throw, so this can run on every fallback.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                notificationTitle,
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = context.getSystemService(NotificationManager::class.java)
            // If getSystemService returns null, channel registration is skipped silently and the
            // notification is still built on channelId.
            manager?.createNotificationChannel(channel)

            Notification.Builder(context, channelId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSmallIcon(serviceIcon)
                .build()

        } else {
            // Pre-O builder without channels
            @Suppress("DEPRECATION")
            Notification.Builder(context)
                .setContentTitle("Guard Monitor")
                .setContentText(notificationMessage)
                .setSmallIcon(serviceIcon)
                .build()
        }
    }

    /**
     * Creates a minimal notification as the last resort
     */
    @SuppressLint("WrongConstant")
    private fun createMinimalNotification(): Notification {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Service",
                NotificationManager.IMPORTANCE_LOW
            )
            // Uses the service itself as the Context, where the other builders use the passed
            // context.
            val manager = service.getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)

            Notification.Builder(service, channelId)
                .setContentTitle("Service Running")
                .setContentText("Background service active")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build()
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(service)
                .setContentTitle("Service Running")
                .setContentText("Background service active")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build()
        }
    }
}
