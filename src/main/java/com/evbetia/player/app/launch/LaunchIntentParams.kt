/*
 * Reads the launcher-specific extras (screen key, TWT user name and a preferences override string)
 * from an intent, and forwards the intent flag helpers to ViewerIntentParams. Each getter reads
 * the intent again on every access and yields null or false when the intent is null.
 */
package com.evbetia.player.app.launch

import android.content.Intent

class LaunchIntentParams(launchIntent: Intent?) : ViewerIntentParams(launchIntent) {

    val screenKeyExtra: String?
        get() = intent?.getStringExtra(PLAYER_SCREEN_KEY_EXTRA)

    val hasScreenKeyExtra: Boolean
        get() = !screenKeyExtra.isNullOrEmpty()

    val twtUsernameExtra: String?
        get() = intent?.getStringExtra(PLAYER_TWT_USERNAME_EXTRA)

    val hasTwtUsernameExtra: Boolean
        get() = !twtUsernameExtra.isNullOrEmpty()

    /**
     * A missing extra and an empty one both count as absent, so callers that check this skip an
     * empty override string.
     */
    val hasPreferencesOverride: Boolean
        get() = !intent?.getStringExtra(PLAYER_PREFERENCES_OVERRIDE).isNullOrEmpty()

    val preferencesOverride: String?
        get() = intent?.getStringExtra(PLAYER_PREFERENCES_OVERRIDE)

    companion object
    {
        const val PLAYER_PREFERENCES_OVERRIDE = "player.preferences"
        const val PLAYER_SCREEN_KEY_EXTRA = "PLAYER_SCREEN_KEY_EXTRA"
        const val PLAYER_TWT_USERNAME_EXTRA = "PLAYER_TWT_USERNAME_EXTRA"

        fun setFastRestart(intent: Intent) {
            ViewerIntentParams.setFastRestart(intent)
        }

        fun setBootAutoStart(intent: Intent) {
            ViewerIntentParams.setBootAutoStart(intent)
        }

        fun setStartPlayAction(intent: Intent) {
            ViewerIntentParams.setStartPlayAction(intent)
        }

        @JvmStatic
        fun isStartPlayAction(intent: Intent?): Boolean {
            return ViewerIntentParams.isStartPlayAction(intent)
        }

        @JvmStatic
        fun getIntentLog(intent: Intent?) : String {
            if (intent == null) return "null"
            val extras = getIntentExtrasLog(intent)
            return "$intent, extras: $extras"
        }

        // Returns an empty string for a null intent but "{}" for missing or empty extras. Values
        // are read with getString, so a non-string extra such as a boolean is logged as null.
        fun getIntentExtrasLog(intent: Intent?) : String {
            if (intent == null) return ""
            val extras = intent.extras
            if (extras == null || extras.isEmpty) return "{}"
            return "{" + extras.keySet().joinToString(", ") { key -> "$key=${extras.getString(key)}" } + "}"
        }
    }
}
