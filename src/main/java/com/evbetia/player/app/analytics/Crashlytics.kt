/*
 * Wraps Firebase Crashlytics: init turns collection on or off from the stored setting, and the
 * instance is created lazily on first use. Reading and setting the enabled state catch failures,
 * while recordException does not.
 */
package com.evbetia.player.app.analytics

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.crashlytics
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger

class Crashlytics(
    private val appContext: IAppContext
) {

    private val logger: ObjectLogger by lazy { Log.logger(this) }
    private val crashlytics by lazy { Firebase.crashlytics }

    /**
     * If reading the flag throws, this reports false.
     */
    val isEnabled: Boolean
        get() = runCatching { crashlytics.isCrashlyticsCollectionEnabled }.getOrElse { false }

    /**
     * Disabling also deletes unsent reports. Failures are logged only when enabling; failures
     * while disabling are silent.
     */
    fun setEnabled(value: Boolean) {
        runCatching {
            crashlytics.setCrashlyticsCollectionEnabled(value)
            if (!value) crashlytics.deleteUnsentReports()
        }.onFailure { e ->
            if (value) logger.error("Failed to set crashlytics collection enabled", e)
        }
    }

    fun init() {
        setEnabled(appContext.sharedStore.isCrashlyticsReportingEnabled)
    }

    /**
     * This is not wrapped, so any exception from Firebase reaches the caller.
     */
    fun recordException(ex: Throwable, keysAndValues: CustomKeysAndValues) {
        crashlytics.recordException(ex, keysAndValues)
    }
}
