/*
 * Keeps the viewer window at full brightness with the screen on and, when full screen is
 * configured, hides the system bars in sticky immersive mode. setupWindow applies everything
 * immediately and is first called from onAttachedToWindow. setupWindowDelayed posts
 * setupWindowHandler on the decor view, and that handler keeps rescheduling itself until 3 s have
 * passed since the activity's last touch. A presenter can call suspendAppBarHide, which cancels
 * the pending run and stops display-size changes from rescheduling it until resumeAppBarHide
 * reapplies the setup.
 */
package com.evbetia.player.app.activity.viewer

import android.graphics.PixelFormat
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.ui.ScreenPlayerPresenter

class ViewerWindowSetup(
    private val viewerActivity: ViewerActivity
) : ScreenPlayerPresenter.IScreenControlHandler {

    /**
     * Does nothing if the viewer has not started. Otherwise it waits a full new delay rather than
     * the remaining time: a touch at 10000 and a run at 11000 reschedules to 14000, where 4000 >
     * 3000 applies the setup.
     */
    private val setupWindowHandler = Runnable {
        if (viewerActivity.isViewerStarted) {
            val delay = SystemClock.elapsedRealtime() - viewerActivity.lastTouchTime
            if (delay > AUTOHIDE_DELAY) {
                setupWindow()
            } else {
                setupWindowDelayed()
            }
        }
    }
    /**
     * Guards against setupWindow re-entering itself while it is already running.
     */
    private var isInSetupWindow = false
    /**
     * Makes the display-size test for FLAG_LAYOUT_NO_LIMITS run only on the first full-screen
     * setup of this instance.
     */
    private var limitsChecked = false
    /**
     * Set while a presenter has suspended hiding; only the display-size path checks it.
     */
    private var suppressAppBarHide = false

    fun onAttachedToWindow() {
        viewerActivity.window.setFormat(PixelFormat.RGBA_8888)
        setupWindow()
    }

    private fun setupWindowDelayed() {
        if (viewerActivity.isLogDebugEnabled) viewerActivity.logDebug("setupWindowDelayed")
        // Removing the callback first leaves one pending run, and each call pushes the deadline
        // back.
        viewerActivity.window.decorView.removeCallbacks(setupWindowHandler)
        viewerActivity.window.decorView.postDelayed(setupWindowHandler, AUTOHIDE_DELAY)
    }

    fun setupWindow() {
        if (isInSetupWindow) return
        isInSetupWindow = true
        val window = viewerActivity.window
        // These are changed and then assigned back, since the window applies them only on
        // assignment.
        val lp = viewerActivity.window.attributes
        lp.screenBrightness = 1.0f
        lp.dimAmount = 1.0f
        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.attributes = lp
        window.setFormat(PixelFormat.RGBA_8888)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (viewerActivity.sharedStoreForWindowSetup.isFullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            if (!limitsChecked) {
                limitsChecked = true
                val point = viewerActivity.displaySize
                // The flag is added only if both display dimensions are under 10000.
                if (point.x < 10000 && point.y < 10000) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                }
            }
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        setupWindowView()
        isInSetupWindow = false
    }

    /**
     * Reapplies after a delay rather than at once, and skips this while hiding is suspended.
     */
    fun onDisplaySizeChanged() {
        if (!suppressAppBarHide) setupWindowDelayed()
    }

    private fun setupWindowView() {
        (viewerActivity.window.decorView as ViewGroup).run {
            // This assigns the whole value and replaces any flags set earlier; outside full
            // screen, only LOW_PROFILE remains.
            systemUiVisibility = if (viewerActivity.sharedStoreForWindowSetup.isFullScreen) {
                (View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            } else {
                View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
            // Lets child views draw outside their bounds.
            clipChildren = false
        }
    }

    override fun suspendAppBarHide() {
        viewerActivity.window.decorView.removeCallbacks(setupWindowHandler)
        suppressAppBarHide = true
    }

    /**
     * Reapplies at once instead of waiting for the delay.
     */
    override fun resumeAppBarHide() {
        suppressAppBarHide = false
        setupWindow()
    }

    companion object {

        private const val SYSTEM_UI_FLAG_IMMERSIVE_STICKY =
            @Suppress("DEPRECATION")
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        /**
         * Used both as the post delay and as the idle time since the last touch.
         */
        const val AUTOHIDE_DELAY = 3000L // ms
    }
}
