/*
 * Finds features that are switched on in the settings but lack their permissions, using the
 * built-in verifiers plus any extra ones the caller passes. Each verify call can also turn a
 * failing feature's UI switch off. If anything fails, a coroutine on the main thread waits on the
 * UI, checks again, and shows one red system message that names the features still failing.
 */
package com.evbetia.player.util.permissions.verifier

import android.content.Context
import android.graphics.Color
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.waitOnUiUntil
import com.evbetia.player.util.permissions.AutoStartPermissionHandler
import com.evbetia.player.util.permissions.RestartOnInactivityPermissionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppPermissionVerifiers {
    companion object {

        @JvmStatic
        fun verifyAll(context: Context, appContext: IAppContext, vararg addVerifiers: PermissionVerifier) {
            // True only when no feature fails; each call reruns every verifier.
            val voidCheck = {
                getFailedCaptions(context, appContext, *addVerifiers).isEmpty()
            }
            // When everything passes, it returns here without starting a coroutine.
            if (voidCheck.invoke()) return

            CoroutineScope(Dispatchers.Main).launch {
                appContext.waitOnUiUntil(voidCheck, verifyMaxDelayMs)
                // The list is recomputed after the wait, so only features still failing are
                // reported.
                getFailedCaptions(context, appContext, *addVerifiers).also { featuresNotGranted ->
                    if (featuresNotGranted.isNotEmpty()) {
                        // For one feature the message reads "'A' was ON but lacks…", and for two
                        // it reads "'A', 'B' were ON but lack…".
                        val count = featuresNotGranted.size
                        val names = featuresNotGranted.joinToString(", ")
                        appContext.displaySystemMessage(
                            null,
                            "$names ${if (count == 1) "was" else "were"} ON but lack${if (count == 1) "s" else ""} " +
                                // todo: localize when adding more languages
                                "the required permissions, please re-toggle",
                            Color.RED
                        )
                    }
                }
            }
        }

        @JvmStatic
        val verifyMaxDelayMs = 500

        // quoted captions of the features that are on but lack their permissions
        fun getFailedCaptions(context: Context, appContext: IAppContext, vararg addVerifiers: PermissionVerifier): Collection<String> =
            sortedSetOf<String>().apply {
                (verifiers + addVerifiers).mapNotNull { it.verify(context, appContext) }
                    .filter { it.isNotBlank() }
                    .mapTo(this) { "'$it'" }
            }

        /**
         * The built-in verifiers always run, ahead of any extra ones.
         */
        private val verifiers = listOf(AutoStartPermissionHandler.verifier, RestartOnInactivityPermissionHandler.verifier)
    }
}
