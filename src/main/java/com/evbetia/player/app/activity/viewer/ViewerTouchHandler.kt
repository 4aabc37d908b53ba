/*
 * Turns raw touches on the viewer into actions: a long hold ending in the top-left corner opens
 * the entry activity, a tap can send the task to the background or launch a configured app, swipes
 * can launch another app, and taps in the side thirds change slides. onTouch reads the settings
 * from SharedStore on every event and dispatches by action to the down, up and move handlers.
 * These share state: the down handler stores the time and start point, the up handler measures the
 * hold from that time, and the move handler measures distance from that point. The move handler
 * stamps lastSwipeTime, which the up handler checks to block a tap launch just after a swipe.
 */
package com.evbetia.player.app.activity.viewer

import android.annotation.SuppressLint
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.store.SharedStore

/**
 * Handles all tap and swipe interactions on the viewer window.
 *
 * - Long press in the top-left corner → opens the entry activity.
 * - Tap anywhere → optionally moves the viewer to the background when "stop on touch" is enabled.
 * - Swipe/tap → optionally launches an external app when "launch on touch" is enabled.
 * - Left/right thirds of the screen → switches to the previous/next slide when configured.
 */
class ViewerTouchHandler(
    private val viewerActivity: ViewerActivity,
    private val elapsedRealtime: () -> Long,
    private val externalAppLauncher: AppLauncher,
) : View.OnTouchListener {

    /**
     * Uses the system uptime clock and the real launcher; the primary constructor takes both as
     * parameters so they can be swapped.
     */
    constructor(viewerActivity: ViewerActivity) : this(
        viewerActivity,
        { SystemClock.elapsedRealtime() },
        ViewerExternalAppLauncher(viewerActivity)
    )

    /**
     * Receives the package to start and an optional extra, which may be null.
     */
    interface AppLauncher {
        fun launchAppOrUrl(appPackage: String, appExtra: String?)
    }

    /**
     * Uptime in ms of the last ACTION_DOWN; handleActionUp subtracts it to get the hold duration.
     */
    var lastTouchTime: Long = 0; private set
    /**
     * Down position in view-local coordinates, used as the origin of the swipe distance.
     */
    private var swipeStartX = 0f
    private var swipeStartY = 0f
    /**
     * Uptime of the last move that triggered a swipe launch; it stays 0 until one happens.
     */
    var lastSwipeTime: Long = 0; private set

    /**
     * Converts a 1 cm length to pixels: density 2.0 gives 2.0 * 160 / 2.54 ≈ 125 px, so the corner
     * square is 250 px wide.
     */
    private val pixelPerCm = (viewerActivity.resources.displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT / 2.54f).toInt()
    private val logger: ObjectLogger = ObjectLogger(AppContext.logger(), this)


    /**
     * Returning false means the event is not consumed, so the view's own onTouchEvent still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val appContext = viewerActivity.appContext
        val sharedStore = appContext.sharedStore
        // The corner area is a square of 2 cm from the top-left of the screen.
        val touchableSize = (pixelPerCm * 2.0f).toInt()
        val enableLaunchOnTouch = sharedStore.isLaunchOnTouch == true
        val enableLaunchOnSwipe = sharedStore.isLaunchOnSwipe == true
        // Uses raw screen coordinates, while navigation and swipes use view-local x/y. It is
        // recomputed per event, so on ACTION_UP it reflects where the finger lifted. With a 250 px
        // corner, (100, 300) is out of the corner.
        val touchOutOfCorner = event.rawX > touchableSize || event.rawY > touchableSize
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> handleActionDown(event, sharedStore, enableLaunchOnTouch, enableLaunchOnSwipe, touchOutOfCorner)
            MotionEvent.ACTION_UP ->
                handleActionUp(sharedStore, enableLaunchOnTouch, enableLaunchOnSwipe, touchOutOfCorner)

            MotionEvent.ACTION_MOVE -> handleActionMove(event, sharedStore)
        }
        return false
    }

    private fun handleActionDown(
        event: MotionEvent,
        sharedStore: SharedStore,
        enableLaunchOnTouch: Boolean,
        enableLaunchOnSwipe: Boolean,
        touchOutOfCorner: Boolean
    ) {
        lastTouchTime = elapsedRealtime()
        swipeStartX = event.x
        swipeStartY = event.y

        // When only single-touch launch is enabled (no swipe detection), react immediately on ACTION_DOWN.
        if (enableLaunchOnTouch && !enableLaunchOnSwipe && touchOutOfCorner) {
            externalAppLauncher.launchAppOrUrl(
                appPackage = sharedStore.launchOnTouchAppPackage,
                appExtra = sharedStore.launchOnTouchAppExtra
            )
            // Returning here skips slide navigation for this touch.
            return
        }

        val currentPlayerPresenter = viewerActivity.currentPlayerPresenter
        val screenView = viewerActivity.screenView
        // Navigation needs both a current presenter and a screen view.
        if (sharedStore.isNavigateOnTouch == true && currentPlayerPresenter != null && screenView != null) {
            val x = event.x.toInt()
            when {
                // Integer thirds: with width 900, x ≤ 300 goes back, x ≥ 600 goes forward, and the
                // middle does nothing. A corner touch inside the left third also goes back.
                x <= screenView.width / 3 ->
                    currentPlayerPresenter.switchToPrevSlide()

                x >= screenView.width * 2 / 3 ->
                    currentPlayerPresenter.switchToNextSlide()
            }
        }
    }

    private fun handleActionUp(
        sharedStore: SharedStore,
        enableLaunchOnTouch: Boolean,
        enableLaunchOnSwipe: Boolean,
        touchOutOfCorner: Boolean
    ) {
        // The branches are checked in priority order, and at most one action runs per lift.
        val stopOnTouch = sharedStore.isStopOnTouch == true
        // The finger must lift inside the corner after at least 3200 ms. A down at 10000 and an up
        // at 13300 gives 3300, so the entry activity opens.
        if (!touchOutOfCorner && (elapsedRealtime() - lastTouchTime >= CORNER_LONG_PRESS_MS)) {
            viewerActivity.openEntryActivity("corner-touch")
        } else if (stopOnTouch) {
            logger.debug("stop on touch $viewerActivity")
            // With true, the whole task moves back even if this activity is not its root.
            viewerActivity.moveTaskToBack(true)
        } else if (enableLaunchOnTouch && enableLaunchOnSwipe &&
            (elapsedRealtime() - lastSwipeTime >= TOUCH_AFTER_SWIPE_COOLDOWN_MS)
        ) {
            // Runs only when both touch and swipe launch are on; touch-only launch already fired
            // on ACTION_DOWN. A swipe at 5000 followed by an up at 5600 is within the 1000 ms
            // cooldown, so nothing launches.
            externalAppLauncher.launchAppOrUrl(
                appPackage = sharedStore.launchOnTouchAppPackage,
                appExtra = sharedStore.launchOnTouchAppExtra
            )
        }
    }

    private fun handleActionMove(
        event: MotionEvent,
        sharedStore: SharedStore
    ) {
        // Compares squared distances to avoid a square root. With dx 12 and dy 16 the result is
        // 400 = 20², which is not below the threshold, so it counts as a swipe.
        val curSwipeLength = (event.x - swipeStartX) * (event.x - swipeStartX) +
                (event.y - swipeStartY) * (event.y - swipeStartY)
        if (curSwipeLength < SWIPE_LENGTH_THRESHOLD * SWIPE_LENGTH_THRESHOLD) return

        if (sharedStore.isLaunchOnSwipe == true) {
            // The time is set before launching, so the ACTION_UP that follows sees the cooldown.
            lastSwipeTime = elapsedRealtime()
            externalAppLauncher.launchAppOrUrl(
                appPackage = sharedStore.launchOnSwipeAppPackage,
                appExtra = sharedStore.launchOnSwipeAppExtra
            )
        }
    }

    companion object {
        const val CORNER_LONG_PRESS_MS = 3200L
        const val SWIPE_LENGTH_THRESHOLD = 20 // px
        const val TOUCH_AFTER_SWIPE_COOLDOWN_MS = 1000L
    }
}
