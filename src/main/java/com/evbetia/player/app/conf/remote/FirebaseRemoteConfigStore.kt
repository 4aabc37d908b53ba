/*
 * Backs remote config with Firebase Remote Config. init loads bundled defaults, applies a
 * 30-minute minimum fetch interval, then fetches and activates, marking the store ready however
 * that chain ends. Readiness is a volatile flag paired with a one-shot latch, so callers can block
 * or suspend until init finishes. isInitialized additionally requires loaded defaults and a fetch
 * no older than a week. Typed getters return the caller's default when Firebase is not up or the
 * key has neither a remote nor an in-app default value.
 */
package com.evbetia.player.app.conf.remote

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.evbetia.player.R
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.log.ObjectLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FirebaseRemoteConfigStore : RemoteConfigStore {

    companion object {
        private const val ONE_HOUR_MILLIS = 60L * 60L * 1000L
        /**
         * 7 days, or 604,800,000 ms; a fetch older than this makes isInitialized false.
         */
        const val OUTDATED_THRESHOLD_MILLIS = 7L * 24L * ONE_HOUR_MILLIS

        /**
         * 10 × 365 days, or 315,360,000,000 ms since the epoch; a clock at or below this skips the
         * staleness check.
         */
        const val BROKEN_REALTIME_CLOCK_THRESHOLD_MILLIS = 10L * 365L * 24L * ONE_HOUR_MILLIS
    }

    /**
     * Lazy, so the default constructor does not call FirebaseRemoteConfig.getInstance until first
     * use; an injected instance takes precedence.
     */
    private val remoteConfig by lazy { _useConfig ?: FirebaseRemoteConfig.getInstance() }
    private val log by lazy { loggerOverride ?: Log.logger(this) }

    private val currentTimeMillis: () -> Long
    private val _useConfig: FirebaseRemoteConfig?
    private val isFirebaseInitialized: () -> Boolean
    private val loggerOverride: ObjectLogger?

    private val readyLatch: CountDownLatch
    /**
     * Written from the Firebase completion listener and read from other threads.
     */
    @Volatile
    private var ready = false
    /**
     * Set only after the bundled defaults apply successfully, before any fetch.
     */
    @Volatile
    private var defaultsLoaded = false

    constructor() {
        currentTimeMillis = { System.currentTimeMillis() }
        _useConfig = null
        isFirebaseInitialized = ::isDefaultFirebaseInitialized
        loggerOverride = null
        readyLatch = CountDownLatch(1)
    }

    // Allows injecting the config instance, clock, initial state and logger
    constructor(
        remoteConfig: FirebaseRemoteConfig,
        currentTimeMillis: () -> Long = { System.currentTimeMillis() },
        initialRemoteConfigReady: Boolean = false,
        initialDefaultsLoaded: Boolean = initialRemoteConfigReady,
        isFirebaseInitialized: () -> Boolean = { true },
        logger: ObjectLogger? = null,
    ) {
        _useConfig = remoteConfig
        this.currentTimeMillis = currentTimeMillis
        this.isFirebaseInitialized = isFirebaseInitialized
        loggerOverride = logger
        ready = initialRemoteConfigReady
        defaultsLoaded = initialDefaultsLoaded
        // A store constructed as ready starts with an open latch, so waitReady returns at once
        // without init.
        readyLatch = CountDownLatch(if (initialRemoteConfigReady) 0 else 1)
    }

    override fun isReady(): Boolean = ready
    override fun isInitialized(): Boolean = defaultsLoaded && isNotOutdated()

    private fun isNotOutdated(): Boolean {
        if (!isFirebaseReady()) {
            return false
        }
        // A non-positive fetch time is treated as never fetched.
        val lastFetchTime = remoteConfig.info.fetchTimeMillis
        if (lastFetchTime <= 0) {
            return false
        }
        val currentTimeMillis = currentTimeMillis()
        // Example: a fetch 8 days ago gives 691,200,000 > 604,800,000, so false unless the clock
        // reads below the broken-clock threshold.
        return currentTimeMillis - lastFetchTime <= OUTDATED_THRESHOLD_MILLIS ||
                // or less than 10 years from 1970 - a clock that returns less than that is broken
                currentTimeMillis <= BROKEN_REALTIME_CLOCK_THRESHOLD_MILLIS
    }

    override suspend fun waitReady(timeoutMillis: Long): Boolean {
        // The latch wait blocks a thread, so it runs on the IO dispatcher rather than the
        // caller's.
        return withContext(Dispatchers.IO) {
            waitReadyBlocking(timeoutMillis)
        }
    }

    private fun waitReadyBlocking(timeoutMillis: Long): Boolean {
        // A zero or negative timeout is a non-blocking poll.
        if (isReady() || timeoutMillis <= 0) {
            // fast check if ready already
            return isReady()
        }
        try {
            // The await result is ignored; isReady is re-read, so both release and timeout resolve
            // through the flag.
            readyLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt status for the caller, then falls through to report current
            // readiness.
            Thread.currentThread().interrupt()
        }
        return isReady()
    }

    override fun init(onComplete: Runnable) {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(30L * 60L)
            .build()
        // Defaults go first so getters have in-app values before any fetch; a failure here skips
        // the later steps and goes straight to the listener.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            .onSuccessTask {
                defaultsLoaded = true
                remoteConfig.setConfigSettingsAsync(configSettings)
            }
            .onSuccessTask {
                remoteConfig.fetchAndActivate()
            }
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    log.info("FirebaseRemoteConfig fetch succeeded, has new config: " + task.result)
                } else {
                    log.debug("FirebaseRemoteConfig init error", task.exception ?: RuntimeException("-"))
                    log.warn("FirebaseRemoteConfig init failed, error: " + task.exception?.message)
                }
                // Ready is set even on failure so waiters are released instead of running to their
                // timeout, and it is set before onComplete runs.
                setReady(true)
                onComplete.run()
            }
    }

    /**
     * The latch cannot be re-armed, so passing false only clears the flag.
     */
    private fun setReady(value: Boolean) {
        ready = value
        if (value) {
            readyLatch.countDown()
        }
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return getConfiguredValue(key, defaultValue) {
            remoteConfig.getBoolean(key)
        }
    }

    override fun getString(key: String, defaultValue: String): String {
        return getConfiguredValue(key, defaultValue) {
            remoteConfig.getString(key)
        }
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return getConfiguredValue(key, defaultValue) {
            remoteConfig.getLong(key)
        }
    }

    override fun getDouble(key: String, defaultValue: Double): Double {
        return getConfiguredValue(key, defaultValue) {
            remoteConfig.getDouble(key)
        }
    }

    private fun <T> getConfiguredValue(key: String, defaultValue: T, getter: () -> T): T {
        // Firebase getters are not called at all until the FirebaseApp check passes.
        if (!isFirebaseReady()) {
            val error = IllegalAccessError("FirebaseApp not initialized")
            log.error("Accessing remote config property $key before FirebaseApp is initialized, returning default value: $defaultValue", error)
            return defaultValue
        }
        return if (!hasConfiguredValue(key)) {
            defaultValue
        } else {
            getter()
        }
    }

    private fun hasConfiguredValue(key: String): Boolean {
        // Other sources, such as the static fallback Firebase reports for unknown keys, yield the
        // caller's default instead of Firebase's type zero-value.
        val source = remoteConfig.getValue(key).source
        return source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE ||
                source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT
    }

    private fun isFirebaseReady(): Boolean {
        // Any exception from the check counts as not ready.
        return runCatching {
            isFirebaseInitialized()
        }.getOrDefault(false)
    }

    internal fun isDefaultFirebaseInitialized(): Boolean {
        return runCatching {
            // Throws when the default FirebaseApp has not been initialized, which runCatching maps
            // to false.
            FirebaseApp.getInstance()
            true
        }.getOrDefault(false)
    }
}
