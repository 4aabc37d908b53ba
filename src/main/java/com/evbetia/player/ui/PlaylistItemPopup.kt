/*
 * Shows one playlist item at a time as an overlay on a screen player. Showing creates the item
 * presenter and a background view, places them from a percent-based position, picks in and out
 * animations, runs the in-transition, plays event sounds, and schedules an auto-close after the
 * item's duration. currentPopup holds the single active popup: a new show first closes the old
 * one, and close acts only for the matching presenter or for null. Closing cancels the pending
 * auto-close, runs the out-transition if the view is visible, then stops sounds and detaches and
 * destroys the views.
 */
package com.evbetia.player.ui

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.model.base.Loggable
import com.evbetia.player.model.item.PlaylistItem
import com.evbetia.player.model.item.config.popup.PopupConfig
import com.evbetia.player.model.item.config.popup.Position
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.graphics.Color
import com.evbetia.player.ui.item.ErrorItemPresenter
import com.evbetia.player.ui.item.PlaylistItemPresenter
import com.evbetia.player.ui.transition.IPresenterTransition
import com.evbetia.player.ui.transition.ITransitionDefinition
import com.evbetia.player.ui.transition.animation.AlphaAnimationParameters
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters
import com.evbetia.player.ui.view.ISizeable
import com.evbetia.player.ui.view.IView

class PlaylistItemPopup : Loggable() {

    /**
     * Holds everything a later close needs; each popup gets its own transition handler and
     * definition, which setupAnimation fills in.
     */
    class PopupData(
        val itemPresenter: PlaylistItemPresenter<*>,
        val screenPlayerPresenter: ScreenPlayerPresenter,
        val popupConf: PopupConfig,
        val onAutoClose: Runnable,
        val backgroundView: IView
    ) {
        val transitionHandler: IPresenterTransition = Platform.UI.createPresenterTransition()
        val transitionDefinition: ITransitionDefinition = transitionHandler.createDefaultDefinition()
    }

    /**
     * Non-null from a successful show until its close; the size and animation setup methods read
     * it, so it must be set before they run.
     */
    private var currentPopup: PopupData? = null

    fun show(screenPlayerPresenter: ScreenPlayerPresenter, item: PlaylistItem<*>): PlaylistItemPresenter<*> {
        // Passing null closes whatever popup is showing, whichever presenter it has.
        if (currentPopup != null) {
            close(null)
        }

        // The non-null assertion below throws before any view is attached if no background view is
        // created.
        val popupBackgroundView = screenPlayerPresenter.createPresenterView(screenPlayerPresenter.view)

        val itemPresenter: PlaylistItemPresenter<*> =
            createItemPresenter(screenPlayerPresenter, item, popupBackgroundView!!)

        val popupConf = item.config?.popupConfig
        // The views are already attached here, so they are discarded. Returning now leaves
        // currentPopup unchanged and schedules no auto-close.
        if (popupConf == null) {
            Platform.UI.showScreenNotification(screenPlayerPresenter.view, "Can't display popup. Popup config could not be read: ${item.config}")
            discardViews(itemPresenter, popupBackgroundView)
            return itemPresenter
        }

        // Closing with its own presenter means a delayed run does nothing once another popup has
        // replaced this one.
        val onAutoClose = Runnable {
            logDebug("close item popup")
            close(itemPresenter)
        }
        val popupData = PopupData(itemPresenter, screenPlayerPresenter, popupConf, onAutoClose, popupBackgroundView)

        // Setup item position and dimensions
        val popupPositionRect = try {
            popupConf.position.convertToPixelsRect(screenPlayerPresenter)
        } catch (e: Exception) {
            discardViews(itemPresenter, popupBackgroundView)
            throw e
        }
        // The conversion above throws for any unit other than "percent"; the attached views are
        // discarded first.
        logDebug("Position: ${popupConf.position}")

        // setup background coloring
        popupBackgroundView.setBackgroundColor(popupConf.getBackgroundColor())

        // Assigned before the next two calls because both act only through currentPopup; otherwise
        // the size would not be set and the default transition would be kept.
        this.currentPopup = popupData
        updatePopupSize(popupPositionRect)
        setupAnimation(popupPositionRect, screenPlayerPresenter, popupConf)

        // Start the transition animation and show the popup window
        popupData.transitionHandler.invoke(screenPlayerPresenter.presenterView, { _, to, _, _ ->
            to.start()
            playSound(screenPlayerPresenter)
        }, popupData.transitionDefinition, null, itemPresenter)

        // Displaying period
        screenPlayerPresenter.presenterView.postDelayed(onAutoClose, item.duration * 1000L)

        return itemPresenter
    }

    /**
     * Reads the event's "sounds" property as a JSON list of sound names, for example
     * ["a.mp3","b.mp3"], and plays them in order. Parse or cast failures become a screen
     * notification and an error log. Missing properties are only logged, and nothing plays if
     * there is no sound service.
     */
    private fun playSound(screenPlayer: ScreenPlayerPresenter) {
        val eventProperties = screenPlayer.appContext.remoteEventPropertiesStore.eventProperties
        if (eventProperties != null) {
            val soundsString = eventProperties[SOUNDS]
            if (soundsString != null) {
                try {
                    val gson = Gson()
                    val listType = object : TypeToken<ArrayList<String?>?>() {}.type
                    val sounds = gson.fromJson<Any>(soundsString as String?, listType) as List<String>

                    screenPlayer.appContext.soundService?.playSoundFilesSequentially(sounds, { error ->
                        screenPlayer.showNotification(error)
                    })
                } catch (e: Exception) {
                    screenPlayer.showNotification("Exception when trying to play sound " + e.message)
                    logError("Can't parse list of sounds: $soundsString", e)
                }
            } else {
                logInfo("no sounds received from event")
            }
        } else {
            logInfo("eventProperties are null")
        }
    }

    /**
     * Pixel rectangle relative to the screen player; width and height are sizes, not right and
     * bottom edges.
     */
    data class Rect(val left: Float, val top: Float, val width: Float, val height: Float)

    private fun PopupConfig.getBackgroundColor(): Int {
        /**
         * With no background fill, color 0 and alpha 0f are used.
         */
        return Color.getColor(this.backgroundFill?.color ?: 0, this.backgroundFill?.alpha ?: 0f)
    }

    /**
     * Percent values scale by the player size: on 1920x1080, left 10, top 20, width 50 and height
     * 25 give Rect(192, 216, 960, 270).
     */
    private fun Position.convertToPixelsRect(screenPlayer: ScreenPlayerPresenter): Rect {
        return if (this.units == "percent") {

            val divider = 100f
            val screenWidth = screenPlayer.width
            val screenHeight = screenPlayer.height
            Rect(
                screenWidth * this.left / divider,
                screenHeight * this.top / divider,
                screenWidth * this.width / divider,
                screenHeight * this.height / divider
            )
        } else {
            throw IllegalArgumentException("${this.units} is not supported")
        }
    }

    /**
     * delta is the distance from the popup's top-left corner to the right and bottom edges; with
     * width 1920 and left 192, deltaX is 1728, used as +1728 for slideLeft and -1728 for
     * slideRight. An unknown animation type leaves the default definition unchanged.
     */
    private fun setupAnimation(rect: Rect, screenPlayer: ScreenPlayerPresenter, popupConf: PopupConfig) {
        val screenWidth = screenPlayer.width
        val screenHeight = screenPlayer.height
        val positionX = rect.left
        val positionY = rect.top
        val delta = Pair(screenWidth - positionX, screenHeight - positionY)

        when (popupConf.animationType) {
            "fadeIn" -> setupFadeInAnimation()
            "zoomIn" -> setupZoomInAnimation()
            "slideRight" -> setupTransitionAnimation(-delta.first, 0f)
            "slideLeft" -> setupTransitionAnimation(delta.first, 0f)
            "slideUp" -> setupTransitionAnimation(0f, delta.second)
            "slideDown" -> setupTransitionAnimation(0f, -delta.second)
        }
    }

    private fun setupFadeInAnimation() {
        // Create two alpha animations
        val factory = Platform.UI.createAnimationFactory()
        // With no current popup nothing is set.
        val transitionDefinition = currentPopup?.transitionDefinition
        transitionDefinition?.inAnimation = factory.createAlphaAnimation(AlphaAnimationParameters(0f, 1f))
        transitionDefinition?.outAnimation = factory.createAlphaAnimation(AlphaAnimationParameters(1f, 0f))
    }

    private fun setupZoomInAnimation() {
        // Create two scale animations
        val factory = Platform.UI.createAnimationFactory()
        val transitionDefinition = currentPopup?.transitionDefinition
        transitionDefinition?.inAnimation = factory.createScaleAnimation(
            ZoomAnimationParameters (0f, 0f, 1f, 1f)
        )
        transitionDefinition?.outAnimation = factory.createScaleAnimation(
            ZoomAnimationParameters(1f, 1f)
        )
    }

    private fun setupTransitionAnimation(deltaX: Float, deltaY: Float) {
        val factory = Platform.UI.createAnimationFactory()
        val transitionDefinition = currentPopup?.transitionDefinition

        // The in-animation takes only the offset, while the out-animation goes from (0, 0) to the
        // same offset.
        transitionDefinition?.inAnimation = factory.createTranslateAnimation(
            TranslateAnimationParameters (deltaX, deltaY)
        )

        transitionDefinition?.outAnimation = factory.createTranslateAnimation(
            TranslateAnimationParameters (0f, 0f, deltaX, deltaY)
        )
    }

    /**
     * The identity check (===) keeps a stale auto-close from closing a newer popup. currentPopup
     * is cleared before closing, so a show or close during the out-transition sees no popup.
     */
    fun close(popupPresenter: PlaylistItemPresenter<*>?) {
        val popup = currentPopup
        if (popup != null && (popupPresenter == null || popupPresenter === popup.itemPresenter)) {
            currentPopup = null
            closePopup(popup)
        }
    }

    /**
     * Recomputes position, size and animations for the current popup from the player's new size;
     * does nothing when no popup is showing.
     */
    fun updateScreenSize() {
        var popupConf: PopupConfig? = null
        val foreground = currentPopup
        if (foreground != null) {
            popupConf = foreground.popupConf
        }
        var screenPlayer: ScreenPlayerPresenter? = null
        val popup = currentPopup
        if (popup != null) {
            screenPlayer = popup.screenPlayerPresenter
        }

        if (popupConf != null && popupConf.position != null && screenPlayer != null) {
            val position = popupConf.position
            val positionRect: Rect = position.convertToPixelsRect(screenPlayer)

            updatePopupSize(positionRect)
            setupAnimation(positionRect, screenPlayer, popupConf)
        }
    }

    /**
     * Moves and resizes the item view in pixels; presenters that are ISizeable also get the size
     * truncated to Int, so 960.7 becomes 960.
     */
    private fun updatePopupSize(rect: Rect) {
        if (currentPopup != null) {
            val positionX = rect.left
            val positionY = rect.top
            val imageWidth = rect.width
            val imageHeight = rect.height

            val popupView = currentPopup!!.itemPresenter.presenterView
            popupView.setPosition(positionX, positionY)
            popupView.setDimensions(imageWidth, imageHeight)
            if (currentPopup!!.itemPresenter is ISizeable) {
                (currentPopup!!.itemPresenter as ISizeable).setSize(imageWidth.toInt(), imageHeight.toInt())
            }
        }
    }

    companion object {
        private const val SOUNDS = "sounds"

        /**
         * Removes the background, stops the presenter, detaches its view, then destroys it; used
         * both for a failed show and after a close.
         */
        private fun discardViews(itemPresenter: PlaylistItemPresenter<*>, backgroundView: IView) {
            backgroundView.removeFromParent()
            itemPresenter.stop()
            itemPresenter.view?.removeFromParent()
            itemPresenter.destroy()
        }

        /**
         * On any failure an ErrorItemPresenter is substituted, so the caller still gets a
         * presenter with a view; an exception from the error presenter's own view creation is not
         * caught.
         */
        private fun createItemPresenter(
            screenPlayer: ScreenPlayerPresenter,
            item: PlaylistItem<*>,
            popupBackgroundView: IView
        ): PlaylistItemPresenter<*> {
            var presenter: PlaylistItemPresenter<*>
            var view: IView
            try {
                presenter = screenPlayer.screenPresenter.createPresenter(item)
                view = presenter.createModelView(screenPlayer.presenterView, item)
            } catch (e: Exception) {
                AppContext.logger().error(
                    PlaylistItemPopup::class.java,
                    "error creating view for " + item.type + " " + item.logCreativeKey + " item, creating error view",
                    e
                )
                val errorPres = ErrorItemPresenter(screenPlayer.screenPresenter, e.message)
                view = errorPres.createModelView(screenPlayer.presenterView, item)
                presenter = errorPres
            }

            // Kept invisible until the in-transition makes it appear; the background is attached
            // before the item view.
            view.setAlpha(0f)
            screenPlayer.presenterView.addView(popupBackgroundView)
            screenPlayer.presenterView.addView(view)
            return presenter
        }

        private fun closePopup(closingPopup: PopupData) {
            // Keeps the pending auto-close from firing after an earlier manual close.
            closingPopup.screenPlayerPresenter.presenterView.removeCallbacks(closingPopup.onAutoClose)

            // Resets the handler used for the in-transition before running the out-transition on
            // it.
            closingPopup.transitionHandler.reset()
            // When the player view is not visible, the out-transition is skipped and cleanup runs
            // at once.
            if (closingPopup.screenPlayerPresenter.presenterView.isVisible) {
                closingPopup.transitionHandler.invoke(
                    closingPopup.screenPlayerPresenter.presenterView,
                    { _, _, _, _ ->
                        cleanup(closingPopup)
                    },
                    closingPopup.transitionDefinition, closingPopup.itemPresenter, null
                )
            } else {
                cleanup(closingPopup)
            }

        }

        /**
         * Stops the whole sound service, not only the sounds this popup started.
         */
        private fun cleanup(closingPopup: PopupData) {
            // Stop the sound service
            closingPopup.screenPlayerPresenter.appContext.soundService?.stop()

            discardViews(closingPopup.itemPresenter, closingPopup.backgroundView)
        }
    }

}
