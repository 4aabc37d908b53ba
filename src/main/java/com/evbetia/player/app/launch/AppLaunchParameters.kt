/*
 * Turns launcher intents into ViewerStartParams and applies any preference overrides they carry.
 * On startup, forStartupIntent applies local-config overrides, then intent extras, and caches the
 * resulting params for that intent. forNewIntent applies only the intent overrides and returns
 * params without caching them. The cached params and the last override string are shared state,
 * cleared by resetStartParams and resetAll.
 */
package com.evbetia.player.app.launch

import android.content.Intent
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.event.twt.TWTEventsHandler
import com.evbetia.player.app.log.ObjectLogger

open class AppLaunchParameters @JvmOverloads constructor(
    private val appContext: IAndroidAppContext,
    private val overrideHandler: LaunchOverridePreferences = LaunchOverridePreferences(appContext),
    private val startParamsProvider: ViewerStartParams.StartParamsProvider = ViewerStartParams.default,
) {

    val logger: ObjectLogger by lazy { ObjectLogger(appContext.logger, this) }

    var startupParams: ViewerStartParams? = null
    /**
     * Last override string that was applied; an identical string in a later intent is skipped, so
     * the same overrides are not reapplied on every new intent.
     */
    var lastOverrideParameters: String? = null

    fun isStartParamsInitialized() : Boolean {
        return startupParams != null
    }

    fun forStartupIntent(intent: Intent?): ViewerStartParams {
        // startup parameters are stored and returned again for the same intent
        // until they are reset with resetAll() or resetStartParams()

        if (startupParams != null && intent == startupParams!!.intent) {
            // already initialized
            return startupParams!!
        }

        // attempt to init from launcher
        val launchIntentParams = LaunchIntentParams(intent)

        overrideStartupPreferences(launchIntentParams)

        startupParams = startParamsProvider.getAndClearSavedFlags(appContext, intent)
        return startupParams!!
    }

    /**
     * Unlike forStartupIntent, this does not reapply local-config overrides and does not store its
     * result in startupParams.
     */
    fun forNewIntent(intent: Intent?): ViewerStartParams {
        val launchIntentParams = LaunchIntentParams(intent)

        overridePreferencesFromIntent(launchIntentParams)

        return startParamsProvider.getAndClearSavedFlags(appContext, intent)
    }

    fun resetStartParams() {
        startupParams = null
    }

    fun resetAll() {
        resetStartParams()
        lastOverrideParameters = null
    }

    fun applyToViewerIntentAndSaveFlags(intent: Intent, fastRestart: Boolean, bootStart: Boolean) {
        startParamsProvider.applyToViewerIntentAndSaveFlags(appContext, intent, fastRestart, bootStart)
    }

    fun overridePreferencesFromIntent(params: LaunchIntentParams) {
        // The !! is reached only after hasPreferencesOverride found a non-empty extra. For
        // example, receiving "screenKey=A" twice applies it once, but "screenKey=A" followed by
        // "screenKey=B" applies both.
        if(params.hasPreferencesOverride && lastOverrideParameters != params.preferencesOverride) {
            overrideHandler.overridePreferences(properties = params.preferencesOverride!!)
            lastOverrideParameters = params.preferencesOverride
        }

        if (params.hasScreenKeyExtra) {
            logger.info("screen key from launcher: ${params.screenKeyExtra}")
            appContext.sharedStore.screenKey = params.screenKeyExtra
        }

        if (params.hasTwtUsernameExtra) {
            logger.info("set TWT user from launcher: ${params.twtUsernameExtra}")
            TWTEventsHandler.getInstance().setTWTUserName(params.twtUsernameExtra)
        }
    }

    fun overrideStartupPreferences(params: LaunchIntentParams) {
        // Local config is applied first, so a screen key from the intent extras or the override
        // string overwrites one taken from local config.
        overrideHandler.overrideFromLocalConfig()
        overridePreferencesFromIntent(params)
    }
}
