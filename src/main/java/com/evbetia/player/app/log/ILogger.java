/*
 * Declares the logging operations shared by the file logger, the decorators and the message
 * display. There is one pair of methods per severity, with and without a throwable, plus level
 * checks, closing, flushing and reconfiguration. The two default log methods let callers choose
 * the severity at run time through LogLevel.
 */
package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.CompletableFuture;

public interface ILogger {
    /**
     * Constants run from least to most severe; MessageDisplay compares their ordinals to pick a
     * text colour.
     */
    enum LogLevel {trace, debug, info, warn, error, wtf}

    void trace(Object source, CharSequence trace);

    void trace(Object source, CharSequence trace, Throwable t);

    void debug(Object source, CharSequence debug);

    void debug(Object source, CharSequence debug, Throwable t);

    void info(Object source, CharSequence info);

    void info(Object source, CharSequence info, Throwable t);

    void warn(Object source, CharSequence warning);

    void warn(Object source, CharSequence warning, Throwable t);

    void error(Object source, CharSequence error, Throwable t);

    void error(Object source, CharSequence error);

    void wtf(Object source, CharSequence error, Throwable t);

    void wtf(Object source, CharSequence error);

    boolean isDebug(Object source);

    boolean isTrace(Object source);

    boolean isViewTraceEnabled();

    void close();

    void setDebug(boolean debug);

    void updateFromContext(IAppContext context);

    /**
     * The future completes once the queued messages are written.
     */
    CompletableFuture<Void> forceFlush();

    default void log(Object source, CharSequence message, Throwable t, LogLevel logLevel) {
        // A null throwable goes to the two-argument overload, so the same level mapping applies
        // either way.
        if (t == null)
            log(source, message, logLevel);
        else
            switch (logLevel) {
                case debug:
                    debug(source, message, t);
                    break;
                case warn:
                    warn(source, message, t);
                    break;
                case error:
                    error(source, message, t);
                    break;
                case wtf:
                    wtf(source, message, t);
                    break;
                // Levels without a case, of which trace is the only one, are logged as info here
                // and in the overload below.
                default:
                    info(source, message, t);
            }
    }

    default void log(Object source, CharSequence message, LogLevel logLevel) {
        switch (logLevel) {
            case debug:
                debug(source, message);
                break;
            case warn:
                warn(source, message);
                break;
            case error:
                error(source, message);
                break;
            case wtf:
                wtf(source, message);
                break;
            default:
                info(source, message);
        }
    }

}
