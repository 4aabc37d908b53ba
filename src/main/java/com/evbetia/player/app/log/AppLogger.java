/*
 * Writes to Android's Log at each level and builds the tag from the reporter: a CharSequence is
 * used as is, while a Class or any other object yields a simple class name. When the static
 * printTagToMessage is set, the message is also prefixed with the tag in brackets. Trace and debug
 * output is gated on the shared store's debug flag from ConfManager, while info, warn, error and
 * wtf are always written. Trace caches that flag until reloadTraceEnabled clears it, whereas debug
 * re-reads it on every call.
 */
package com.evbetia.player.app.log;

import android.util.Log;

import com.evbetia.player.app.conf.ConfManager;
import com.evbetia.player.app.conf.IConfManager;
import com.evbetia.player.util.ObjectUtil;

public class AppLogger implements ILogger {

    public static boolean isViewTraceEnabled = false;
    public static boolean printTagToMessage = false;

    public CharSequence formatTag(Object reporter) {
        // A null reporter reaches reporter.getClass() and throws NullPointerException.
        return (reporter instanceof CharSequence)
                ? reporter.toString()
                :
                (Class.class.isAssignableFrom(reporter.getClass()))
                        ? ObjectUtil.getSimpleClassName((Class) reporter)
                        : ObjectUtil.getSimpleClassName(reporter.getClass());
    }

    public CharSequence formatMsg(Object reporter, CharSequence msg) {
        // Example: with the flag set, reporter "Net" and msg "up" give "[Net] up". With the flag
        // cleared, msg passes through unchanged.
        if (printTagToMessage) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append(formatTag(reporter));
            sb.append("] ");
            sb.append(msg);
            msg = sb;
        }
        return msg;
    }

    public void trace(Object reporter, CharSequence msg) {
        if (isTrace(reporter)) {
            Log.v(formatTag(reporter).toString(), formatMsg(reporter, msg).toString());
        }
    }

    public void debug(Object reporter, CharSequence msg) {
        // Passes a null Throwable so the two-argument Log.d is used.
        debug(reporter, msg, null);
    }

    public void debug(Object reporter, CharSequence msg, Throwable t) {
        if (isDebug(reporter)) {
            if (t == null) {
                Log.d(formatTag(reporter).toString(), formatMsg(reporter, msg).toString());
            } else {
                Log.d(formatTag(reporter).toString(), formatMsg(reporter, msg).toString(), t);
            }
        }
    }

    public void info(Object reporter, CharSequence msg) {
        Log.i(formatTag(reporter).toString(), formatMsg(reporter, msg).toString());
    }

    public void warn(Object reporter, CharSequence msg) {
        Log.w(formatTag(reporter).toString(), formatMsg(reporter, msg).toString());
    }

    public void warn(Object reporter, CharSequence msg, Throwable t) {
        Log.w(formatTag(reporter).toString(), formatMsg(reporter, msg).toString(), t);
    }

    public void error(Object reporter, CharSequence msg, Throwable t) {
        Log.e(formatTag(reporter).toString(), formatMsg(reporter, msg).toString(), t);
    }

    /**
     * Tri-state cache for isTrace. null means the flag has not been read yet, so the next isTrace
     * call consults ConfManager.
     */
    Boolean isTraceEnabled = null;

    public void reloadTraceEnabled() {
        isTraceEnabled = null;
    }

    public boolean isTrace(Object reporter) {
        if (isTraceEnabled == null) {
            IConfManager confManager = ConfManager.getInstance();
            // A missing ConfManager counts as disabled, and that false is cached as well until
            // reloadTraceEnabled is called.
            isTraceEnabled = (confManager != null) && confManager.getSharedStore().isDebug();
        }
        return isTraceEnabled;
    }

    public void error(Object reporter, CharSequence msg) {
        Log.e(formatTag(reporter).toString(), formatMsg(reporter, msg).toString());
    }

    @Override
    public void wtf(Object reporter, CharSequence msg, Throwable t) {
        Log.wtf(formatTag(reporter).toString(), formatMsg(reporter, msg).toString(), t);
    }

    @Override
    public void wtf(Object reporter, CharSequence msg) {
        Log.wtf(formatTag(reporter).toString(), formatMsg(reporter, msg).toString());
    }
    public boolean isViewTraceEnabled() {
        return isViewTraceEnabled;
    }

    /**
     * Reads the flag fresh on each call, and any Throwable from the lookup, including a null
     * manager, yields false. The tag argument is not consulted.
     */
    public boolean isDebug(Object tag) {
        boolean result;
        try {
            result = ConfManager.getInstance().getSharedStore().isDebug();
        } catch (Throwable ignore) {
            result = false;
        }
        return result;
    }

    /**
     * Example: valueStr("id", 7) returns "id=7", and a null value gives "id=null" through string
     * concatenation.
     */
    public static CharSequence valueStr(CharSequence key, Object value) {
        return key + "=" + value;
    }
}
