/*
 * Marks and inspects viewer intents: fast restart and start-play are encoded as the intent action,
 * and boot auto-start as a boolean extra. Because both markers share the action field, setting one
 * replaces the other, while the boot extra combines with either.
 */
package com.evbetia.player.app.launch

import android.content.Intent

open class ViewerIntentParams(launchIntent: Intent?) {

    val intent: Intent? = launchIntent

    fun isFastRestart() : Boolean {
        return ACTION_FAST_RESTART == intent?.action
    }

    fun isBootAutoStart() : Boolean {
        // A null intent or a missing extra counts as not a boot start.
        return intent?.getBooleanExtra(EXTRA_BOOT_AUTO_START, false) ?: false
    }

    fun isStartPlayAction() : Boolean {
        return isStartPlayAction(intent)
    }

    companion object
    {
        const val ACTION_FAST_RESTART = "novi.viewer.ACTION_FAST_RESTART"
        const val EXTRA_BOOT_AUTO_START = "novi.viewer.EXTRA_BOOT_AUTO_START"
        const val ACTION_START_PLAY = "startPlay"

        fun setFastRestart(intent: Intent) {
            intent.action = ACTION_FAST_RESTART
        }

        fun setBootAutoStart(intent: Intent) {
            intent.putExtra(EXTRA_BOOT_AUTO_START, true)
        }

        fun setStartPlayAction(intent: Intent) {
            intent.action = ACTION_START_PLAY
        }

        @JvmStatic
        fun isStartPlayAction(intent: Intent?): Boolean {
            return ACTION_START_PLAY == intent?.action
        }
    }
}
