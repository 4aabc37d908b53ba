/*
 * Gathers the ways of returning from other screens to EntryActivity. exitToEntry can require the
 * Back-press confirmation of a lazily created ProtectedPlaybackExit, and then either moves the
 * task to the background or restarts EntryActivity in a fresh task, depending on shared store
 * settings. navigateBack and openEntryActivity reuse the same start routine, which marks the next
 * entry auto start as suppressed before launching.
 */
package com.evbetia.player.app.activity.entry

import android.app.Activity
import android.content.Intent
import com.evbetia.player.app.EntryActivity
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.store.SharedStore

/**
 * 各画面からEntryActivityへ戻るときの終了確認と遷移方式を一元化する。
 */
class ExitToEntryLauncher(
    val appContext: IAndroidAppContext
) {
    val logger: ObjectLogger = ObjectLogger(appContext.getLogger(), this)
    val sharedStore: SharedStore = appContext.getSharedStore()
    /**
     * Kept as a Lazy so isInitialized can skip creating an instance only to reset it. The press
     * count persists across calls on this launcher.
     */
    private val protectedPlaybackExit = lazy { ProtectedPlaybackExit() }

    /**
     * @return 遷移処理を実行した場合は true / 確認待ちで未実行の場合は false
     */
    fun exitToEntry(activity: Activity, reason: String?, isExitProtected: Boolean): Boolean {
        val message = "exitToEntry from ${activity.javaClass} $reason"
        // Confirmation applies only when both the caller and the store ask for it. Otherwise any
        // partial press count is cleared, so a later protected exit starts from zero.
        if (isExitProtected && sharedStore.isProtectPlaybackBackExit) {
            // A false result means more presses are still needed, and nothing is launched yet.
            if (!protectedPlaybackExit.value.confirmNavigateBack(activity, message)) {
                return false
            }
        } else if (protectedPlaybackExit.isInitialized()) {
            protectedPlaybackExit.value.reset("disabled")
        }

        // With isDismissStartScreen set, the task is moved to the background instead of showing
        // EntryActivity.
        if (sharedStore.isDismissStartScreen) {
            logger.info("$message moveTaskToBack (isDismissStartScreen=true)")
            activity.moveTaskToBack(true)
        } else {
            startEntryActivity(activity, message)
        }
        return true
    }

    fun navigateBack(activity: Activity, reason: String?) {
        val message = "navigateBack from ${activity.javaClass} $reason"
        // A task root has no activity beneath it, so EntryActivity is started. Otherwise the
        // activity finishes after the next entry auto start is marked as suppressed.
        if (activity.isTaskRoot) {
            startEntryActivity(activity, message)
        } else {
            sharedStore.suppressNextEntryAutoStart()
            activity.finish()
        }
    }

    fun openEntryActivity(activity: Activity, reason: String?) {
        if (protectedPlaybackExit.isInitialized()) {
            protectedPlaybackExit.value.reset("direct entry")
        }
        startEntryActivity(activity, "openEntryActivity from ${activity.javaClass} $reason")
    }

    private fun startEntryActivity(activity: Activity, reason: String) {
        logger.info("invoke EntryActivity from ${activity.javaClass.simpleName} ($reason)")
        val intent = Intent(activity, EntryActivity::class.java)
        // CLEAR_TASK with NEW_TASK replaces the whole task, so EntryActivity becomes its only
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        if (sharedStore.isDismissStartScreen) {
            // NO_HISTORY keeps EntryActivity off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            logger.info("remove entry from history for dismiss start screen")
        }
        sharedStore.suppressNextEntryAutoStart()
        logger.info("suppressing auto start for next launch")
        activity.startActivity(intent)
        // With isPreventBackExit set, the calling activity is not finished here.
        if (!sharedStore.isPreventBackExit) {
            activity.finish()
        }
    }
}
