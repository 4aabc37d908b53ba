/*
 * Lets non-injected code read the whole multibound set of vendor auto-start providers from the
 * singleton graph.
 */
package com.evbetia.player.util.permissions

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface VendorAutoStartProviderEntryPoint {
    /**
     * JvmSuppressWildcards keeps the Java type as the exact Set that Dagger binds.
     */
    fun vendorAutoStartProviders(): Set<@JvmSuppressWildcards VendorAutoStartProvider>
}
