/*
 * Accessibility events are filtered against a mask of touch-start, click, long-click, scroll and
 * gesture-start types, and each match becomes a local broadcast. A static flag tracks whether the
 * system has connected the service, so other code can check it through isServiceRunning.
 */
package com.evbetia.player.app.services.restore;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Accessibility service that reports every user interaction to the restore service as a local
 * USER_INTERACTION_ACTION broadcast, for devices where the touch overlay can't be drawn.
 */
public class UserInteractionListenerService extends AccessibilityService {

    private static final int USER_EVENTS = AccessibilityEvent.TYPE_TOUCH_INTERACTION_START
            | AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
            | AccessibilityEvent.TYPE_VIEW_SCROLLED | AccessibilityEvent.TYPE_GESTURE_DETECTION_START;

    private static volatile boolean running = false;

    public static boolean isServiceRunning() {
        return running;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        running = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Event types are single bits, so the AND with the mask is nonzero only for the listed
        // kinds; window or focus changes, for example, are ignored.
        if ((event.getEventType() & USER_EVENTS) == 0) {
            return;
        }
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent(ViewerRestoreService.USER_INTERACTION_ACTION));
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
