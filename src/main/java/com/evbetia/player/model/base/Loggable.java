/*
 * Gives subclasses logging methods named by level that forward to the application logger, passing
 * the object itself so the logger can tag and filter by it.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

/**
 * Base for classes that log with themselves as the tag through the application logger.
 */
public abstract class Loggable {

    public Loggable() {
    }

    /**
     * Fetched from the application context on each call rather than kept in a field.
     */
    private ILogger logger() {
        return AppContext.logger();
    }

    /**
     * Lets callers skip building costly messages when debug output is off for this object.
     */
    public boolean isLogDebug() {
        return logger().isDebug(this);
    }

    public boolean isLogTrace() {
        return logger().isTrace(this);
    }

    public void logTrace(String message) {
        logger().trace(this, message);
    }

    public void logTrace(String message, Throwable t) {
        logger().trace(this, message, t);
    }

    public void logDebug(String message) {
        logger().debug(this, message);
    }

    public void logDebug(String message, Throwable t) {
        logger().debug(this, message, t);
    }

    public void logInfo(String message) {
        logger().info(this, message);
    }

    public void logInfo(String message, Throwable t) {
        logger().info(this, message, t);
    }

    public void logWarning(String message) {
        logger().warn(this, message);
    }

    public void logWarning(String message, Throwable t) {
        logger().warn(this, message, t);
    }

    public void logError(String message) {
        logger().error(this, message);
    }

    public void logError(String message, Throwable t) {
        logger().error(this, message, t);
    }

    /**
     * Plain multiplication; for example, 5 gives 5000.
     */
    protected long secToMillis(long sec) {
        return sec * 1000L;
    }
}
