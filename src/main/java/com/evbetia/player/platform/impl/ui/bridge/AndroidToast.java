/*
 * Shows short on-screen notifications as Android toasts, stacking messages that arrived close
 * together into one toast. show moves the call onto the main looper's thread if needed, then
 * showMessage colors the text, merges it with recent messages, cancels the previous toast and
 * shows a new long one. curMessages holds timestamped texts oldest first. Entries older than
 * MESSAGE_RETAIN_DELAY milliseconds, or beyond MAX_DISPLAY_MESSAGES, are dropped before each add
 * and again by a delayed callback scheduled after each add.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.CircularArray;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;

public class AndroidToast {
    /**
     * Held weakly so a toast the system has released can be collected; it starts empty, so the
     * first toast has nothing to cancel.
     */
    public WeakReference<Toast> lastToastRef = new WeakReference<>(null);
    /**
     * Each entry pairs a shown text with its SystemClock.elapsedRealtime time, oldest at the
     * front.
     */
    public CircularArray<Pair<CharSequence, Long>> curMessages = new CircularArray<>(4);

    public final int MAX_DISPLAY_MESSAGES = 4;
    /**
     * Milliseconds on the elapsedRealtime clock; older entries are no longer joined into new
     * toasts.
     */
    public final int MESSAGE_RETAIN_DELAY = 2000;

    public void show(IAndroidAppContext pAppContext, Context pCtx, String text, int color) {
        IAndroidAppContext appContext = pAppContext;
        // With no app context, the warning carries a new exception so the caller's stack is
        // logged; if the singleton is also null, the message is dropped.
        if (appContext == null) {
            AppContext.logger().warn(this, "missing context", new Exception("no app context provided"));
            appContext = AndroidAppContext.getInstance();
            if (appContext != null) {
                this.show(appContext, pCtx, text, color);
            }
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // re-enter on the UI thread with the same arguments
            final IAndroidAppContext appCtx = appContext;
            Runnable r = () -> show(appCtx, pCtx, text, color);
            // An Activity context posts to its own UI thread; any other context relies on the app
            // context to do so.
            if (pCtx instanceof Activity) {
                ((Activity) pCtx).runOnUiThread(r);
            } else {
                appContext.runOnUIThread(r);
            }
            return;
        }

        showMessage(appContext, pCtx, text, color);

    }

    public void showMessage(IAndroidAppContext appContext, Context pCtx, CharSequence text, int color) {

        CharSequence formattedText = formatMessage(text, color);
        formattedText = addLastMessage(appContext, formattedText);

        // The previous toast is cancelled before the new one is shown, so only the newest stack of
        // messages stays visible.
        Toast toast = Toast.makeText(appContext.getUiContext(pCtx), formattedText, Toast.LENGTH_LONG);
        setLastToast(toast);
        toast.show();
    }

    public CharSequence addLastMessage(IAppContext appContext, CharSequence formattedText) {

        // Pruning first means expired messages are not repeated in the new toast.
        removeRetiredMessages();
        curMessages.addLast(Pair.create(formattedText, SystemClock.elapsedRealtime()));

        CharSequence messages;

        int count = curMessages.size();
        // A lone message is returned as is, keeping its own formatting; several are joined with
        // newlines, e.g. A, B, C become "A\nB\nC".
        if (count == 1) {
            messages = curMessages.getLast().first;
        } else {
            IFormattedText builder = Platform.INSTANCE.textFactory().create("");
            messages = builder;
            for (int idx = 0; idx < count; idx++) {
                builder.append(curMessages.get(idx).first);
                if (idx < count - 1) {
                    builder.append("\n");
                }
            }
        }

        // Runs one millisecond after the retention time, so the entry just added is strictly older
        // than the limit when the check runs.
        appContext.runOnUIThread(this::removeRetiredMessages, MESSAGE_RETAIN_DELAY + 1);

        return messages;
    }

    public void removeRetiredMessages() {
        long currentTime = SystemClock.elapsedRealtime();
        // Pops from the front while there are too many entries or the oldest is too old; at time
        // 5000, an entry from 2500 (age 2500) goes, one from 3500 (age 1500) stays.
        while (curMessages.size() > MAX_DISPLAY_MESSAGES ||
                (curMessages.size() > 0 &&
                        currentTime - curMessages.getFirst().second > MESSAGE_RETAIN_DELAY)) {
            curMessages.popFirst();
        }
    }

    public CharSequence formatMessage(CharSequence text, int color) {
        // A color of 0 leaves the text untouched; otherwise the whole text, from 0 to its length,
        // gets the color.
        if (color != 0) {
            IFormattedText formatted;
            if (text instanceof IFormattedText) {
                // An IFormattedText is colored in place, so the caller's object is changed.
                formatted = (IFormattedText) text;
                text = formatted;
            } else {
                // apply formatting to non-formatted strings
                formatted = Platform.INSTANCE.textFactory().create(text);
                text = formatted;
            }

            formatted.setTextColor(color, 0, text.length());
        }
        return text;
    }

    public void setLastToast(Toast toast) {
        // If the previous toast was already collected, get returns null and nothing is cancelled.
        Toast last = lastToastRef.get();
        if (last != null) {
            last.cancel();
        }

        lastToastRef = new WeakReference<>(toast);
    }
}
