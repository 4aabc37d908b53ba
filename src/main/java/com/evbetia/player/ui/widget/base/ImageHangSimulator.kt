package com.evbetia.player.ui.widget.base

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.store.VolatileStore
import com.evbetia.player.platform.Platform
import com.evbetia.player.ui.view.IContainerView
import com.evbetia.player.ui.view.ITextView
import com.evbetia.player.ui.view.IView
import com.evbetia.player.util.HttpUtil
import java.util.WeakHashMap

/**
 * Recognizes a special image URL and simulates a hang or a crash of the Player
 * when such an image is shown.
 *
 * The simulation is controlled by query parameters in the URL fragment:
 *   single_run_id - if this id matches the saved id, the simulation is skipped
 *   on_count      - the simulation starts once this many such images were handled
 *   delay         - seconds to count down before hanging/crashing
 *   releaseAfter  - seconds until the hang is released (default 100000)
 *   crash         - if set, a crash with this marker is simulated instead of a hang
 */
class ImageHangSimulator {

    companion object {
        /**
         * Matched as a prefix, so the URL still counts when a "#..." fragment carrying the
         * parameters follows it.
         */
        private const val SIMULATE_HANG_URL = "https://cdn-static.vendor.example/images/tool/__simulate_hang.jpg"

        private const val VOLATILE_STORE_KEY = "simulate_hang_store"
        private const val SIMULATE_ID_KEY = "simulateId"

        /**
         * Number of simulate-hang images handled so far
         */
        private var invocationCount = 0

        /**
         * Holds one info text view per container. The keys are weak, so an entry goes away once
         * its container is no longer referenced.
         */
        private val infoTextFields = WeakHashMap<IContainerView, ITextView>()

        /**
         * This URL is recognized as a special type of "image" to simulate various problems
         * with the rendering.
         * @param url - just check it to match
         */
        @JvmStatic
        fun isHangSimulateUrl(url: String?): Boolean {
            return (url != null && url.startsWith(SIMULATE_HANG_URL))
        }

        @JvmStatic
        fun handleHangSimulateUrl(appContext: IAppContext, view: IContainerView, url: String) {

            if (!isHangSimulateUrl(url)) {
                return
            }

            // Counted before the single_run_id check, so skipped and still-pending images also
            // advance the on_count total.
            invocationCount++

            val infoText = StringBuilder()

            // Parameters are read from the fragment after '#', not from a '?' query. A URL with no
            // '#' runs with all defaults.
            var urlQuery = ""
            val hashIndex = url.indexOf('#')
            if (hashIndex != -1) {
                urlQuery = url.substring(hashIndex + 1)
            }
            val params = HttpUtil.parseQueryParameters(urlQuery)

            val idToRun = params["single_run_id"]
            val onCountString = params["on_count"]
            val delayString = params["delay"]
            val releaseAfterString = params["releaseAfter"]

            val crashSimulate = params["crash"]

            val onCount = onCountString?.toIntOrNull()
            val delaySecs = delayString?.toLongOrNull() ?: 0L
            val releaseAfterSecs = releaseAfterString?.toLongOrNull() ?: 100000L


            if (idToRun != null) {
                val appStore = appContext.createPropertyStore(VOLATILE_STORE_KEY)
                val savedHangId = appStore.getString(SIMULATE_ID_KEY, "")
                if (savedHangId == idToRun) {
                    // Hang already simulated. Skip it.
                    addOrUpdateInfoTextField(view, infoText.append("skipped: id ").append(idToRun).append(" matches past id ").append(savedHangId).toString())
                    return
                }   // else - mark this hang as done

                // The id is recorded and saved before any countdown or hang starts, so the same id
                // is skipped on every later appearance.
                appStore.putString(SIMULATE_ID_KEY, idToRun)

                // store immediately
                if (appStore is VolatileStore) {
                    appStore.save()
                }
            }

            // With on_count=3, the first two images only report "will hang in 2" and then "1", and
            // the third proceeds.
            if (onCount != null && invocationCount < onCount) {
                // count is not reached yet
                addOrUpdateInfoTextField(view, infoText.append("will hang in ").append(onCount - invocationCount).append(" appearances (current: ").append(invocationCount).append(")").toString())
                return
            }

            // With delay=3 the text shows 3s, 2s and 1s at one-second steps, then performHang
            // waits its own 1 s, about 4 s in total.
            if (delaySecs > 0) {
                // Count down once per second, then perform the simulated hang/crash
                var remainingDelay = delaySecs
                val textView = addOrUpdateInfoTextField(view, "Hanging in " + remainingDelay + "s")
                val label = if (crashSimulate.isNullOrEmpty()) "Hanging!" else "Crashing"
                fun updateCountdown() {
                    remainingDelay--
                    if (remainingDelay <= 0) {
                        textView.setContent("Hanging")
                        performHang(view, releaseAfterSecs, crashSimulate)
                    } else {
                        textView.setContent(label + " in " + remainingDelay + "s")
                        view.postDelayed({ updateCountdown() }, 1000L)
                    }
                }
                view.postDelayed({ updateCountdown() }, 1000L)
            }
            else {
                // Perform hang/crash immediately
                performHang(view, releaseAfterSecs, crashSimulate)
            }
        }


        fun performHang(view: IContainerView, releaseSeconds: Long, crashSimulate: String?) {
            // releaseAfter defaults to 100000, so the release time is shown only when a smaller
            // value was given and no crash is requested.
            if (releaseSeconds < 100000L && crashSimulate.isNullOrEmpty()) {
                addOrUpdateInfoTextField(view, "---- Hanging! (release " + releaseSeconds + " sec) -----")
            } else {
                addOrUpdateInfoTextField(view, "---- " + (if (crashSimulate.isNullOrEmpty())
                    "Hanging!" else
                    "Crashing '" + crashSimulate + "'"))
            }
            // The sleep runs inside a callback posted to the view, so it blocks the thread running
            // those callbacks for the whole release time. The default of 100000 s is about 27.8
            // hours. A non-empty crash marker throws here instead and never sleeps.
            view.postDelayed({
                if (!crashSimulate.isNullOrEmpty()) {
                    throw RuntimeException("Simulating crash '" + crashSimulate + "'")
                }
                Thread.sleep(releaseSeconds * 1000)
                addOrUpdateInfoTextField(view, "---- " + "Hang Released" + " -----")
            }, 1000L)
        }


        private fun addOrUpdateInfoTextField(view: IContainerView, text: String): ITextView {
            var textView = infoTextFields[view]
            if (textView == null) {

                val newTextView = Platform.UI.createUITextView(view)
                textView = newTextView

                // red text on semi-transparent white
                newTextView.setTextColor(0xFF_FF_00_00.toInt())
                newTextView.setBackgroundColor(0x88_FF_FF_FF.toInt())
                newTextView.setPositionAlign(IView.Alignment.BOTTOM_CENTER)
                newTextView.setDimensions(-1.0f, -2.0f)
                view.addView(newTextView)

                infoTextFields[view] = textView
            }
            textView.setContent(text)
            return textView
        }
    }
}
