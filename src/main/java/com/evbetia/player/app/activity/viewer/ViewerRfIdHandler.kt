/*
 * Turns an RFID reader that acts as a keyboard into viewer events. handleKeyUp adds the label of
 * each supported key to a buffer. ENTER or DEL then sends the buffer as one of three kinds of
 * event, chosen by shared-store settings, and resets it. handleTouchEvent reports a touch lift as
 * "MOUSE:UP". Nothing happens while the reader setting is off. The events handler is created on
 * first use.
 */
package com.evbetia.player.app.activity.viewer

import android.view.KeyEvent
import android.view.MotionEvent
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.event.thermometer.ThermometerEventsHandler
import com.evbetia.player.app.log.ObjectLogger
import org.apache.commons.lang3.StringUtils

class ViewerRfIdHandler(
    private val eventsHandler: Lazy<EventsHandler>
) {
    private val logger = ObjectLogger(AppContext.logger(), this)
    /**
     * Empty at first and null after each dispatch. So an ENTER at startup sends an empty string,
     * but a second ENTER right after a dispatch is ignored.
     */
    private var keyboardInput: String? = ""

    fun handleKeyUp(event: KeyEvent) {
        if (!isRfIdReaderEnabled()) {
            return
        }

        if (event.action == KeyEvent.ACTION_UP && isSupportedKey(event.keyCode)) {
            val keyCode = event.keyCode
            // DEL ends the input just as ENTER does; it does not remove a character.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL) {
                val input = keyboardInput ?: return
                val sharedStore = AppContext.getInstance().sharedStore
                val prefUseRemoteEventsIntegration = sharedStore.isPrefUseRemoteEventsIntegration

                logger.info("keyboard input: $input")

                val prefIotRemoteEventPrefix = sharedStore.prefIotRemoteEventPrefix
                // The input is a remote event if it starts with the prefix, or if the prefix
                // contains "ALL" anywhere, whatever the input.
                val isSendRemoteEvent =
                    (prefUseRemoteEventsIntegration
                            && StringUtils.isNotEmpty(prefIotRemoteEventPrefix)
                            && (StringUtils.startsWith(input, prefIotRemoteEventPrefix) || StringUtils.contains(prefIotRemoteEventPrefix, "ALL")))

                logger.debug("Remote event - isSendRemoteEvent: $isSendRemoteEvent")

                val prefThermometerEventsPrefix = sharedStore.prefThermometerEventsPrefix
                val isThermometerEvent = sharedStore.prefThermometerEventsEnabled
                        && StringUtils.isNotEmpty(prefThermometerEventsPrefix)
                        && StringUtils.startsWith(input, prefThermometerEventsPrefix)

                logger.debug("Thermometer event - isThermometerEvent: $isThermometerEvent")

                // The remote check comes first, so input that matches both prefixes goes out as a
                // remote event. With both off, input "12345" is sent as "RFID:12345".
                when {
                    isSendRemoteEvent -> eventsHandler.value.onRemoteEvent(listOf(input))
                    isThermometerEvent -> ThermometerEventsHandler.getInstance().onThermometerEvent(listOf(input))
                    else -> eventsHandler.value.onEvent(listOf(RFID_PREFIX + input))
                }

                keyboardInput = null
            } else {
                // The key's display label is appended to the buffer, which starts again from empty
                // after a dispatch.
                keyboardInput = (keyboardInput ?: "") + event.displayLabel
            }
        }
    }

    fun handleTouchEvent(event: MotionEvent) {
        if (isRfIdReaderEnabled() && event.action == MotionEvent.ACTION_UP) {
            eventsHandler.value.onEvent(listOf("MOUSE:UP"))
            logger.info("mouse input: up")
        }
    }

    fun isRfIdReaderEnabled(): Boolean {
        return AppContext.getInstance().sharedStore.isUseRfIdReader
    }

    /**
     * These are the only keys that are buffered or end the input; key-ups for any other key code
     * are ignored entirely.
     */
    private fun isSupportedKey(keyCode: Int): Boolean {
        return keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
                keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ||
                keyCode in KeyEvent.KEYCODE_GRAVE..KeyEvent.KEYCODE_AT ||
                keyCode == KeyEvent.KEYCODE_STAR ||
                keyCode == KeyEvent.KEYCODE_POUND ||
                keyCode == KeyEvent.KEYCODE_COMMA ||
                keyCode == KeyEvent.KEYCODE_PERIOD ||
                keyCode == KeyEvent.KEYCODE_PLUS ||
                keyCode == KeyEvent.KEYCODE_SPACE ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_DEL
    }

    companion object {
        const val RFID_PREFIX = "RFID:"
    }
}
