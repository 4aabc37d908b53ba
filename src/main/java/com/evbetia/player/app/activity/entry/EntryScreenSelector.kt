/*
 * Shows a dropdown popup under an anchor view that lists screens fetched from the content service,
 * and lets the user pick one. showOrToggle builds a loading placeholder, wraps it in a focusable
 * PopupWindow as wide as the anchor, registers the shared listener, shows the popup, and then
 * requests the screen list. The listener later swaps the placeholder for a list or an error text.
 * The two nullable fields act as the open state: the listener and the touch interceptor stop early
 * once they are cleared, and dismiss, outside taps, row clicks and the popup's dismiss listener
 * all clear them.
 */
package com.evbetia.player.app.activity.entry

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import com.evbetia.player.R
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.service.AbstractHttpService
import com.evbetia.player.app.service.IServiceResultListener
import com.evbetia.player.app.service.content.AppContentService
import com.evbetia.player.app.service.content.ScreenEntity

/**
 * screenKey選択リストのPopupWindowを管理する。
 */
class EntryScreenSelector(
    private val appContext: IAppContext,
    private val screenKeySelectPane: View,
    private val anchorView: View,
    private val getCurrentScreenKey: () -> String?,
    private val onScreenSelected: (ScreenEntity) -> Unit
) {
    /**
     * Non-null while a popup opened by showOrToggle is active, and showOrToggle treats a non-null
     * value as a request to close.
     */
    private var selectScreenPopup: PopupWindow? = null
    /**
     * Content container of the current popup. Callbacks skip their work when it is null, so a
     * result that arrives after dismissal changes nothing.
     */
    private var selectScreenView: LinearLayout? = null

    private val contentService: AppContentService by lazy { appContext.createAppContentService() }
    private val logger: ObjectLogger by lazy { ObjectLogger(appContext.getLogger(), this) }

    /**
     * A single instance is reused across openings so it can be removed by identity. Each callback
     * unregisters itself first, so it handles only one result.
     */
    private val screenListListener = object : IServiceResultListener<List<ScreenEntity>> {
        override fun onResult(request: AbstractHttpService.AsyncRequestToken?, screens: List<ScreenEntity>) {
            contentService.getScreenListListeners().removeListener(this)
            val selectView = selectScreenView ?: return
            selectView.removeAllViews()

            val listView = ListView(selectView.context)
            // ArrayAdapter fills each row of the layout with the toString text of the
            // ScreenEntity.
            val adapter = ArrayAdapter(listView.context, R.layout.white_listviewitem, screens)
            listView.adapter = adapter
            var selectedIndex = -1
            listView.setBackgroundColor(Color.WHITE)
            listView.cacheColorHint = Color.WHITE
            listView.isFocusable = true
            listView.isClickable = true
            val currentScreenKey = getCurrentScreenKey()
            // Finds the first screen whose key equals the current key. For example, with keys [a,
            // b, c] and current key b, selectedIndex becomes 1. With no match it stays -1 and no
            // row is preselected.
            var index = 0
            for (screen in screens) {
                if (currentScreenKey == screen.key) {
                    selectedIndex = index
                    break
                }
                index++
            }
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            listView.isSelected = true
            if (0 <= selectedIndex) {
                listView.setSelection(selectedIndex)
            }
            // The chosen entity goes to onScreenSelected before dismiss, so the callback runs
            // while the popup is still shown.
            listView.setOnItemClickListener { _, _, position, _ ->
                if (0 <= position) {
                    val selected = screens[position]
                    onScreenSelected(selected)
                    dismiss()
                }
            }
            selectView.addView(listView)
        }

        // The spinner is replaced by a centered red message, and the popup stays open until the
        // user closes it.
        override fun onError(request: AbstractHttpService.AsyncRequestToken?, ex: Exception, errorMessage: String) {
            logger.debug(errorMessage, ex)
            contentService.getScreenListListeners().removeListener(this)
            val selectView = selectScreenView
            if (selectView != null) {
                selectView.removeAllViews()
                val errorView = TextView(selectView.context)
                errorView.gravity = Gravity.CENTER
                errorView.text = errorMessage
                errorView.textSize = 13f
                errorView.setTextColor(Color.RED)
                selectView.addView(errorView)
            }
        }
    }

    /**
     * A call while a popup is open only closes it. Nothing opens while the select pane is not
     * VISIBLE.
     */
    fun showOrToggle() {
        if (selectScreenPopup != null) {
            dismiss()
            return
        }
        if (screenKeySelectPane.visibility != View.VISIBLE) {
            return
        }

        val selectView = LinearLayout(screenKeySelectPane.context).also {
            it.orientation = LinearLayout.VERTICAL
            val progressBar = ProgressBar(screenKeySelectPane.context).also { progress ->
                progress.layoutParams = LinearLayout.LayoutParams(32, 32)
            }
            it.addView(progressBar)
            val textView = TextView(screenKeySelectPane.context).also { text ->
                text.gravity = Gravity.CENTER
                text.text = "Loading screen list..."
                text.setTextColor(Color.BLACK)
            }
            it.addView(textView)
            it.setBackgroundColor(Color.WHITE)
            it.gravity = Gravity.CENTER
            it.setPadding(0, 20, 0, 20)
            it.requestFocus()
        }
        selectScreenView = selectView
        // The width starts at 0 and is then copied from the anchor. The final true makes the
        // window focusable, so it takes key and touch focus.
        val popup = PopupWindow(
            selectScreenView,
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popup.width = anchorView.width
        popup.isOutsideTouchable = true
        // The identity check stops a dismiss callback from an older popup from clearing the state
        // of a newer one.
        popup.setOnDismissListener {
            if (selectScreenPopup === popup) {
                contentService.getScreenListListeners().removeListener(screenListListener)
                selectScreenPopup = null
                selectScreenView = null
            }
        }
        popup.isTouchable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        popup.setTouchInterceptor(createTouchInterceptor())
        selectScreenPopup = popup

        // The listener is registered before listScreens is called, so even a result delivered
        // during that call reaches it.
        contentService.getScreenListListeners().addListener(screenListListener)
        val currentPopup = selectScreenPopup
        if (currentPopup != null) {
            currentPopup.showAsDropDown(anchorView, 0, -4)
        }

        // A thrown exception goes through the same onError path, so the popup shows the message
        // instead of a spinner that never ends.
        try {
            contentService.listScreens()
        } catch (e: Exception) {
            logger.error("Error " + e.message, e)
            screenListListener.onError(null, e, "Error " + e.message)
        }
    }

    /**
     * popup.dismiss runs while selectScreenPopup still refers to it, so the dismiss listener's
     * identity check matches and also clears state. The fields are then cleared here as well.
     */
    fun dismiss() {
        contentService.getScreenListListeners().removeListener(screenListListener)
        val popup = selectScreenPopup
        popup?.dismiss()
        selectScreenPopup = null
        selectScreenView = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createTouchInterceptor(): View.OnTouchListener {
        return View.OnTouchListener { _, event ->
            val selectView = selectScreenView
            if (selectView == null) {
                return@OnTouchListener false
            }
            // Coordinates are relative to the popup content. A down event outside 0..width or
            // 0..height closes the popup and is consumed; for example, y = -10 above the list
            // dismisses it.
            if (event.action == MotionEvent.ACTION_DOWN
                && (event.x < 0 || event.x > selectView.width || event.y < 0 || event.y > selectView.height)
            ) {
                dismiss()
                return@OnTouchListener true
            }
            false
        }
    }
}
