/*
 * Forwards each logging call to two loggers, first then second, so one log call reaches both. The
 * level queries answer true when either logger would take that level. forceFlush returns one
 * future built from both loggers' flushes.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.CompletableFuture;

/**
 * Sends every message to both loggers.
 */
public class ComposedLogger implements ILogger {
    final ILogger first;
    final ILogger second;

    public ComposedLogger(ILogger first, ILogger second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void trace(Object source, CharSequence trace) {
        // first runs before second in every method; if first throws, second never gets the call.
        first.trace(source, trace);
        second.trace(source, trace);
    }

    @Override
    public void trace(Object source, CharSequence trace, Throwable t) {
        first.trace(source, trace, t);
        second.trace(source, trace, t);
    }

    @Override
    public void debug(Object source, CharSequence debug) {
        first.debug(source, debug);
        second.debug(source, debug);
    }

    @Override
    public void debug(Object source, CharSequence debug, Throwable t) {
        first.debug(source, debug, t);
        second.debug(source, debug, t);
    }

    @Override
    public void info(Object source, CharSequence info) {
        first.info(source, info);
        second.info(source, info);
    }

    @Override
    public void info(Object source, CharSequence info, Throwable t) {
        first.info(source, info, t);
        second.info(source, info, t);
    }

    @Override
    public void warn(Object source, CharSequence warning) {
        first.warn(source, warning);
        second.warn(source, warning);
    }

    @Override
    public void warn(Object source, CharSequence warning, Throwable t) {
        first.warn(source, warning, t);
        second.warn(source, warning, t);
    }

    @Override
    public void error(Object source, CharSequence error, Throwable t) {
        first.error(source, error, t);
        second.error(source, error, t);
    }

    @Override
    public void error(Object source, CharSequence error) {
        first.error(source, error);
        second.error(source, error);
    }

    @Override
    public void wtf(Object source, CharSequence error, Throwable t) {
        first.wtf(source, error, t);
        second.wtf(source, error, t);
    }

    @Override
    public void wtf(Object source, CharSequence error) {
        first.wtf(source, error);
        second.wtf(source, error);
    }

    @Override
    public boolean isDebug(Object source) {
        // True if either logger takes debug, so callers build debug text whenever one would keep
        // it; both still receive the message.
        return first.isDebug(source) || second.isDebug(source);
    }

    @Override
    public boolean isTrace(Object source) {
        return first.isTrace(source) || second.isTrace(source);
    }

    @Override
    public boolean isViewTraceEnabled() {
        return first.isViewTraceEnabled() || second.isViewTraceEnabled();
    }

    /**
     * If first.close throws, second is not closed.
     */
    @Override
    public void close() {
        first.close();
        second.close();
    }

    @Override
    public void setDebug(boolean debug) {
        // Both loggers get the same flag.
        first.setDebug(debug);
        second.setDebug(debug);
    }

    @Override
    public void updateFromContext(IAppContext context) {
        // Both loggers reread their settings from the same context, first before second.
        first.updateFromContext(context);
        second.updateFromContext(context);
    }

    @Override
    public CompletableFuture<Void> forceFlush() {
        // Both flushes are requested before allOf joins them, and the returned future stands for
        // both.
        return CompletableFuture.allOf(first.forceFlush(), second.forceFlush());
    }
}
