/*
 * Exposes app feature flags backed by a RemoteConfigStore. Readiness, waiting and init are passed
 * straight to the store. Each flag getter queries its key on every access, supplying a fallback
 * default, so values can change once the store's init completes.
 */
package com.evbetia.player.app.conf.remote

class AppRemoteConfig(private val remoteConfigStore: RemoteConfigStore) {

    companion object {
        /**
         * Each key pairs with a _DEFAULT constant that the store returns when it has no usable
         * value for the key.
         */
        const val ONBOARDING_ENABLED = "onboarding_enabled"
        const val ONBOARDING_ENABLED_DEFAULT = true
        const val DEVICE360_ENABLED = "device360_enabled"
        const val DEVICE360_ENABLED_DEFAULT = true
        const val AMAZON_DS_STICK_FIX_ENABLED = "amazonds_dev6146_fix_enabled"
        const val AMAZON_DS_STICK_FIX_ENABLED_DEFAULT = false
    }

    fun isReady(): Boolean = remoteConfigStore.isReady()

    fun isInitialized(): Boolean = remoteConfigStore.isInitialized()

    suspend fun waitReady(timeoutMillis: Long): Boolean = remoteConfigStore.waitReady(timeoutMillis)

    fun init(onComplete: Runnable) = remoteConfigStore.init(onComplete)

    val isOnboardingEnabled: Boolean
        get() = remoteConfigStore.getBoolean(ONBOARDING_ENABLED, ONBOARDING_ENABLED_DEFAULT)

    val isDevice360Enabled: Boolean
        get() = remoteConfigStore.getBoolean(DEVICE360_ENABLED, DEVICE360_ENABLED_DEFAULT)

    val isAmazonDsStickFixEnabled: Boolean
        get() = remoteConfigStore.getBoolean(AMAZON_DS_STICK_FIX_ENABLED, AMAZON_DS_STICK_FIX_ENABLED_DEFAULT)

}
