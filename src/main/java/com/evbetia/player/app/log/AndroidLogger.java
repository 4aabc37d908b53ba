/*
 * Sends log calls to Android's Log at the matching level, using the caller's formatted tag as the
 * log tag and repeating it as "[tag] " in the message text. Each call builds a LogChunkIterator,
 * which splits a message too long for one entry into several pieces that are written one by one.
 * Trace and debug output are gated by flags read lazily from the shared store's debug setting or
 * forced through setDebug; info, warn, error and wtf always write.
 */
package com.evbetia.player.app.log;

import android.util.Log;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.CompletableFuture;
import com.evbetia.player.app.conf.IDependenciesProvider;

import java.util.Iterator;

public class AndroidLogger implements ILogger {
    static final int MAX_MESSAGE_LENGHT = 4000;
    public CharSequence formatTag(Object o) {
        return tagFormatter.formatTag(o);
    }
    /**
     * Used by formatTag, which each chunk iterator calls to get the Log tag for the caller.
     */
    LogTagFormatter tagFormatter = new LogTagFormatter(this);

    /**
     * Returned by isViewTraceEnabled; static, so it applies to every AndroidLogger instance.
     */
    public static boolean isViewTraceEnabled;
    public static boolean printTagToMessage;

    @Override
    public void trace(Object caller, CharSequence msg) {
        if(isTrace(caller)) {
            LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
            while (chunkIterator.hasNext()) {
                Log.v(chunkIterator.tag, chunkIterator.next());
            }
        }
    }

    @Override
    public void trace(Object caller, CharSequence msg, Throwable tr) {
        // The throwable is passed with every chunk, so its stack trace is logged after each piece
        // of a split message.
        if(isTrace(caller)){
            LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
            while (chunkIterator.hasNext()) {
                Log.v(chunkIterator.tag, chunkIterator.next(), tr);
            }
        }
    }

    @Override
    public void debug(Object caller, CharSequence msg) {
        if(isDebug(caller)){
            LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
            while (chunkIterator.hasNext()) {
                Log.d(chunkIterator.tag, chunkIterator.next());
            }
        }
    }

    @Override
    public void debug(Object caller, CharSequence msg, Throwable tr) {
        if(isDebug(caller)){
            LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
            while (chunkIterator.hasNext()) {
                Log.d(chunkIterator.tag, chunkIterator.next(), tr);
            }
        }
    }

    @Override
    public void info(Object caller, CharSequence msg) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.i(chunkIterator.tag, chunkIterator.next());
        }
    }

    @Override
    public void info(Object caller, CharSequence msg, Throwable tr) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.i(chunkIterator.tag, chunkIterator.next(), tr);
        }
    }

    @Override
    public void warn(Object caller, CharSequence msg) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.w(chunkIterator.tag, chunkIterator.next());
        }
    }

    @Override
    public void warn(Object caller, CharSequence msg, Throwable tr) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.w(chunkIterator.tag, chunkIterator.next(), tr);
        }
    }

    @Override
    public void error(Object caller, CharSequence msg, Throwable tr) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.e(chunkIterator.tag, chunkIterator.next(), tr);
        }
    }

    @Override
    public void error(Object caller, CharSequence msg) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.e(chunkIterator.tag, chunkIterator.next());
        }
    }

    @Override
    public void close() {

    }

    /**
     * Nothing is buffered in this class, so there is nothing to wait for and an already completed
     * future is returned.
     */
    @Override
    public CompletableFuture<Void> forceFlush() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void wtf(Object caller, CharSequence msg, Throwable tr) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.wtf(chunkIterator.tag, chunkIterator.next(), tr);
        }
    }

    @Override
    public void wtf(Object caller, CharSequence msg) {
        LogChunkIterator chunkIterator = new LogChunkIterator (caller, msg);
        while (chunkIterator.hasNext()) {
            Log.wtf(chunkIterator.tag, chunkIterator.next());
        }
    }

    /**
     * Null means not yet resolved: the first isTrace or isDebug call reads the setting and caches
     * it until setDebug replaces it.
     */
    volatile Boolean isTraceEnabled = null;
    volatile Boolean isDebugEnabled = null;

    @Override
    public boolean isTrace(Object caller) {
        // If no AppContext exists the result is false; if reading the store throws, trace falls
        // back to enabled so output is not lost.
        if(isTraceEnabled == null){
            try {
                IDependenciesProvider appContext = AppContext.getInstance();
                isTraceEnabled = appContext != null && appContext.getSharedStore().isDebug();
            } catch (Exception e) {
                e.printStackTrace();
                isTraceEnabled = true;
            }
        }
        return isTraceEnabled;
    }

    @Override
    public boolean isDebug(Object caller) {
        // Same lazy lookup as isTrace, but catching any Throwable; a failure leaves debug output
        // enabled.
        if(isDebugEnabled == null){
            try {
                IDependenciesProvider appContext = AppContext.getInstance();
                isDebugEnabled = appContext != null && appContext.getSharedStore().isDebug();
            } catch (Throwable e) {
                e.printStackTrace();
                isDebugEnabled = true;
            }
        }
        return isDebugEnabled;
    }

    @Override
    public boolean isViewTraceEnabled() {
        return isViewTraceEnabled;
    }

    @Override
    public void updateFromContext(IAppContext appContext) {

    }

    /**
     * Setting both flags to non-null values also stops any later lazy lookup from the shared
     * store.
     */
    @Override
    public void setDebug(boolean isDebug) {
        isDebugEnabled = isDebug;
        isTraceEnabled = isDebug;
    }

    /**
     * Splits one message into log-sized pieces. Short messages become a single "[tag] message"
     * string; longer ones keep "[tag] " as messagePrefix and hand out slices of the body with that
     * prefix in front.
     */
    public class LogChunkIterator implements Iterator<String> {
        public CharSequence message;
        public String tag;
        public String messagePrefix;
        public int chunkIndex = 0;
        public int startPos = 0;

        public LogChunkIterator(Object caller, CharSequence message) {
            this.message = message;
            this.tag = formatTag(caller).toString();
            StringBuilder messHeaderBuilder = new StringBuilder();
            messHeaderBuilder.append("[").append(tag).append("] ");
            // With tag "Foo" the header "[Foo] " is 6 characters, so a 100-character message
            // becomes one 106-character entry, while a message of 3994 or more characters takes
            // the chunked path.
            if (messHeaderBuilder.length()+this.message.length()< MAX_MESSAGE_LENGHT) {
                messHeaderBuilder.append(this.message);
                this.message = messHeaderBuilder.toString();
                messagePrefix = null;
            } else {
                messagePrefix = messHeaderBuilder.toString();
            }
        }

        @Override
        public boolean hasNext() {
            return startPos < message.length();
        }

        @Override
        public String next() {
            // Single-piece case: pushing startPos past any length makes hasNext false after this
            // one call.
            if (messagePrefix == null) {
                startPos = Integer.MAX_VALUE;
                return this.message.toString();
            }
            // If called again after the last slice, it returns an empty string instead of
            // throwing.
            if (!hasNext()) {
                return "";
            }
            // For a 10000-character body with prefix "[Foo] ", each slice is 3994 characters:
            // 0-3994, 3994-7988, then the remaining 2012. Pieces after the first also carry
            // "..logchunk[n].. " so they can be told apart.
            int chunkLenght = MAX_MESSAGE_LENGHT - messagePrefix.length();
            chunkLenght = Math.min(chunkLenght, (message.length() - startPos));
            StringBuilder messHeaderBuilder = new StringBuilder();
            messHeaderBuilder.append(messagePrefix);
            if (chunkIndex > 0) {
                messHeaderBuilder.append("..logchunk[").append(chunkIndex).append("].. ");
            }
            messHeaderBuilder.append(message.subSequence(startPos, startPos + chunkLenght));
            chunkIndex++;
            startPos+=chunkLenght;
            return messHeaderBuilder.toString();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
