/*
 * Hilt entry point that lets code outside injection fetch AnalyticsManager from the
 * SingletonComponent.
 */
package com.evbetia.player.app.analytics

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AnalyticsEntryPoint {
    fun analyticsManager(): AnalyticsManager
}
