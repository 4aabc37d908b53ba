/*
 * Wraps another ILogger and forwards every call to it, passing each message through formatMessage
 * first. Level checks, close, flush and reconfiguration calls go straight through. formatMessage
 * returns its argument unchanged here, so a subclass that overrides it changes the text of every
 * message sent through the wrapper.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.CompletableFuture;

public class LoggerMessageDecorator implements ILogger {
    ILogger logger;

    public LoggerMessageDecorator(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public void trace(Object source, CharSequence trace) {
        // Trace and debug messages are formatted only after the wrapped logger confirms the level
        // is on, so disabled levels cost no formatting; the other levels are always formatted and
        // left to the wrapped logger to filter.
        if (logger.isTrace(source))
            logger.trace(source, formatMessage(trace));
    }

    @Override
    public void trace(Object source, CharSequence trace, Throwable t) {
        if (logger.isTrace(source))
            logger.trace(source, formatMessage(trace), t);
    }

    @Override
    public void debug(Object source, CharSequence debug) {
        if (logger.isDebug(source))
            logger.debug(source, formatMessage(debug));
    }

    @Override
    public void debug(Object source, CharSequence debug, Throwable t) {
        if (logger.isDebug(source))
            logger.debug(source, formatMessage(debug), t);
    }

    @Override
    public void info(Object source, CharSequence info) {
        logger.info(source, formatMessage(info));
    }

    @Override
    public void info(Object source, CharSequence info, Throwable t) {
        logger.info(source, formatMessage(info), t);
    }

    @Override
    public void warn(Object source, CharSequence warning) {
        logger.warn(source, formatMessage(warning));
    }

    @Override
    public void warn(Object source, CharSequence warning, Throwable t) {
        logger.warn(source, formatMessage(warning), t);
    }

    @Override
    public void error(Object source, CharSequence error, Throwable t) {
        logger.error(source, formatMessage(error), t);
    }

    @Override
    public void error(Object source, CharSequence error) {
        logger.error(source, formatMessage(error));
    }

    @Override
    public boolean isDebug(Object source) {
        return logger.isDebug(source);
    }

    @Override
    public boolean isTrace(Object source) {
        return logger.isTrace(source);
    }

    @Override
    public void wtf(Object source, CharSequence error, Throwable t) {
        logger.wtf(source, formatMessage(error), t);
    }

    @Override
    public void wtf(Object source, CharSequence error) {
        logger.wtf(source, formatMessage(error));
    }

    @Override
    public boolean isViewTraceEnabled() {
        return logger.isViewTraceEnabled();
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped logger itself, so every other user of that logger
        // is affected too.
        logger.close();
    }

    @Override
    public void setDebug(boolean debug) {
        logger.setDebug(debug);
    }

    @Override
    public void updateFromContext(IAppContext context) {
        logger.updateFromContext(context);
    }

    @Override
    public CompletableFuture<Void> forceFlush() {
        return logger.forceFlush();
    }

    /**
     * Override point for subclasses; here the same CharSequence object is returned.
     */
    public CharSequence formatMessage(CharSequence message) {
        return message;
    }
}
