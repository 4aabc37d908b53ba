/*
 * Collects the launch flags that decide whether the viewer starts at once or starts automatically,
 * drawing on the app runtime properties, the shared store and the launch intent. The companion
 * object is the default provider and works in both directions. applyToViewerIntentAndSaveFlags
 * marks an intent and records fast-restart and boot-start flags in the runtime properties.
 * getAndClearSavedFlags later reloads those properties and builds an instance from the results of
 * their clear calls. The derived properties and decision methods combine the stored and intent
 * values, and description renders each decision together with the sources that made it true.
 */
package com.evbetia.player.app.launch

import android.content.Intent
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.log.ObjectLogger

class ViewerStartParams (
    private val appContext: IAndroidAppContext,
    val isConfigFastRestart: Boolean,
    val isConfigBootAutoStart: Boolean,
    val isViewerLastActive : Boolean,
    val shouldAutoStart : Boolean,
    val isSuppressAutoStart: Boolean,
    val intent: Intent?,
    val intentParams: ViewerIntentParams,
    val launchIntentParams: LaunchIntentParams,
) {
    /**
     * Either source is enough: a config flag of false with an intent marker of true still gives
     * true.
     */
    val isFastRestart: Boolean
        get() = isConfigFastRestart || intentParams.isFastRestart()

    val isBootAutoStart: Boolean
        get() = isConfigBootAutoStart || intentParams.isBootAutoStart()

    fun shouldFastStartViewer(): Boolean {
        return isFastRestart || isViewerLastActive
    }

    /**
     * Because && binds tighter than ||, suppression cancels only the preference-driven auto start.
     * With shouldAutoStart and isSuppressAutoStart both true, a true isViewerLastActive still
     * returns true.
     */
    fun shouldEntryAutoStartViewer(): Boolean {
        return shouldAutoStart && !isSuppressAutoStart || isViewerLastActive || isFastRestart || isBootAutoStart || intentParams.isStartPlayAction() || launchIntentParams.hasScreenKeyExtra
    }

    val logger = ObjectLogger(appContext.logger, this)
    /**
     * The shouldEntryAutoStart parts mirror the terms of shouldEntryAutoStartViewer one for one,
     * so a change to that expression needs the same change here or the log will disagree with the
     * decision.
     */
    val description: String
        get() {
            val shouldEntryAutoStartParts = listOf(
                "autoStart & notSuppressed" to (shouldAutoStart && !isSuppressAutoStart),
                "isViewerLastActive" to isViewerLastActive,
                "isFastRestart" to isFastRestart,
                "isBootAutoStart" to isBootAutoStart,
                "playAction" to intentParams.isStartPlayAction(),
                "screenExtra" to launchIntentParams.hasScreenKeyExtra
            )
            return listOf(
                describeSourcedFlag("shouldEntryAutoStart", shouldEntryAutoStartParts),
                describeSourcedFlag("autoStart", listOf("preferences" to shouldAutoStart)),
                "isSuppressAutoStart=$isSuppressAutoStart",
                describeSourcedFlag(
                    "fastStart",
                    listOf(
                        "conf" to isConfigFastRestart,
                        "intent" to intentParams.isFastRestart()
                    )
                ),
                describeSourcedFlag(
                    "bootAutoStart",
                    listOf(
                        "conf" to isConfigBootAutoStart,
                        "intent" to intentParams.isBootAutoStart()
                    )
                ),
                describeSourcedFlag("viewerLastActive", listOf("runtime" to isViewerLastActive)),
                describeSourcedFlag(
                    "startPlayAction",
                    listOf("intent" to intentParams.isStartPlayAction())
                )
            ).joinToString(", ")
        }

    /**
     * For example, ("conf" to true, "intent" to false) gives "fastStart=true(conf)". An all-false
     * or empty list gives "fastStart=false".
     */
    private fun describeSourcedFlag(flagName: String, sourceFlags: List<Pair<String, Boolean>>): String {
        val activeSources = sourceFlags.filter { (_, enabled) -> enabled }.map { (source, _) -> source }
        if (activeSources.isEmpty()) {
            return "$flagName=false"
        }
        return "$flagName=true(${activeSources.joinToString(", ")})"
    }

    interface StartParamsProvider {
        fun getAndClearSavedFlags(appContext: IAndroidAppContext, intent: Intent?): ViewerStartParams
        fun applyToViewerIntentAndSaveFlags(appContext: IAndroidAppContext, intent: Intent, fastRestart: Boolean, bootStart: Boolean): Boolean
        fun setStartPlayAction(intent: Intent) {
            LaunchIntentParams.setStartPlayAction(intent)
        }
    }

    companion object : StartParamsProvider {
        /**
         * Exposes the companion as a StartParamsProvider, so callers can depend on the interface
         * rather than on the companion itself.
         */
        @JvmStatic
        val default : StartParamsProvider = this

        /**
         * Reload runs before any read, so the values come from the latest persisted properties.
         * Both config flags and the suppression flag are taken from the return values of the clear
         * calls.
         */
        override fun getAndClearSavedFlags(appContext: IAndroidAppContext, intent: Intent?): ViewerStartParams {
            var appRuntimeProperties = appContext.appRuntimeProperties.also { it.reload() }
            return ViewerStartParams(
                appContext,
                isConfigFastRestart = appRuntimeProperties.clearFastRestart(),
                isConfigBootAutoStart = appRuntimeProperties.clearBootAutoStart(),
                isViewerLastActive = appRuntimeProperties.isViewerStarted,
                shouldAutoStart = appContext.sharedStore.shouldAutoStart(),
                isSuppressAutoStart = appContext.sharedStore.clearEntryAutoStartSuppressed(),
                intent = intent,
                intentParams = ViewerIntentParams(intent),
                launchIntentParams = LaunchIntentParams(intent),
            )
        }

        /**
         * Each requested flag goes to two places, the intent marker and the runtime property, and
         * the read side accepts either source. The method returns true when at least one flag was
         * requested and false when both arguments are false.
         */
        override fun applyToViewerIntentAndSaveFlags(appContext: IAndroidAppContext, intent: Intent,
                                                     fastRestart: Boolean,
                                                     bootStart: Boolean): Boolean {
            var hasChanges = false
            var appRuntimeProperties = appContext.appRuntimeProperties

            if (fastRestart) {
                LaunchIntentParams.setFastRestart(intent)
                appRuntimeProperties.setFastRestart()
                hasChanges = true
            }
            if (bootStart) {
                LaunchIntentParams.setBootAutoStart(intent)
                appRuntimeProperties.setBootAutoStart()
                hasChanges = true
            }
            return hasChanges
        }
    }
}
