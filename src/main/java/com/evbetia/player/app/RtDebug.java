package com.evbetia.player.app;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.NTPClock;

/**
 * Static class for send debug information into view
 */
public class RtDebug {
    /**
     * Callers copy this volatile field to a local first, so the null check and the call use the
     * same handler even if setHandler runs in between.
     */
    static volatile RtDebugHandler rtHandler = null;

    /**
     * Static method to add some action into view log
     * @param action - action text value
     */
    public static void setAction(String action) {
        RtDebugHandler handler = rtHandler;
        if (handler != null) {
            handler.setAction(action);
        }
    }

    public static void setAction(Object who, String action) {
        RtDebugHandler handler = rtHandler;
        if (handler != null) {
            // who must be non-null. Its simple class name prefixes the action text.
            handler.setAction(who.getClass().getSimpleName()+"."+action);
        }

        // Clock tracing is independent of the handler and runs even when no handler is registered.
        NTPClock.ClockInfo clockInfo = AppContext.getInstance().getPlayClock().getClockInfo();
        if (AppContext.getInstance().getPlayClock().isEnabled() && clockInfo.isClockTrace(who)) {
            clockInfo.trace(who, action);
        }
    }

    /**
     * Indicate if real time debug active
     */
    public static boolean isActive(Object who) {
        return (rtHandler != null) ||
                (AppContext.getInstance().getPlayClock().isEnabled() &&
                        AppContext.getInstance().getPlayClock().getClockInfo().isClockTrace(who));
    }

    /**
     * Register debug handler and receive data
     * @param handler RtDebugHandler
     */
    public static void setHandler(RtDebugHandler handler) {
        // Passing null unregisters the handler and stops the view log.
        rtHandler = handler;
    }

    /**
     * Unregisters the handler unless another one has replaced it.
     */
    public static void removeHandler(RtDebugHandler handler) {
        if (rtHandler == handler)
            rtHandler = null;
    }
}
