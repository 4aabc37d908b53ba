/*
 * Suspending helpers that run a block through runOnUIThread after a delay and resume the caller
 * with the block's result. waitOnUiUntil builds on them to poll a condition.
 */
package com.evbetia.player.app.conf

import com.evbetia.player.platform.Platform
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun <T> IAppContext.runOnUiDelayed(delayMs: Int, invoke: () -> T): T {
    return suspendCoroutine {
        // The coroutine resumes only when the posted Runnable runs, and it resumes with the
        // block's return value.
        runOnUIThread(Runnable { it.resume(invoke.invoke()) }, delayMs)
    }
}

suspend fun <T> IAppContext.runOnUiDelayed(invoke: () -> T, delayMs: Int): T {
    return runOnUiDelayed(delayMs, invoke)
}

suspend fun IAppContext.delayOnUi(delayMs: Int) {
    runOnUiDelayed(delayMs) { }
}

suspend fun IAppContext.waitOnUiUntil(condition: () -> Boolean, timeoutMs: Int): Boolean {
    val start = Platform.elapsedRealtime()
    var result = condition.invoke()
    // The condition is checked once before any wait, so a timeoutMs of 0 checks it once and
    // returns that result.
    while (!result && (Platform.elapsedRealtime() - start < timeoutMs)) {
        delayOnUi(10)
        result = condition.invoke()
    }
    return result
}
