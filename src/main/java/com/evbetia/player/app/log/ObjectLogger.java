package com.evbetia.player.app.log;

/**
 * Wraps {@link ILogger} to log messages with tag of the specified {@link Object}
 */
public class ObjectLogger {
    /**
     * Message tag
     */
    final Object tag;

    /**
     * Wrapped logger
     */
    final ILogger logger;

    /**
     * Prefix for the message
     */
    final String prefix;

    /**
     * @param logger wrapped {@link ILogger}
     * @param tag    {@link Object} instance for message tag
     * @param prefix prefix for the message or <code>null</code>
     */
    public ObjectLogger(ILogger logger, Object tag, String prefix) {
        this.tag = tag;
        this.logger = logger;
        this.prefix = prefix;
    }

    /**
     * @param logger wrapped {@link ILogger}
     * @param tag    {@link Object} instance for message tag
     */
    public ObjectLogger(ILogger logger, Object tag) {
        this(logger, tag, null);
    }

    /**
     * Creates instance with different prefix
     *
     * @param src        source {@link ObjectLogger} instance
     * @param newPrefix  new prefix for the message
     */
    public ObjectLogger(ObjectLogger src, String newPrefix) {
        // Shares the tag and wrapped logger of src. A null newPrefix yields a logger without a
        // prefix.
        this.tag = src.tag;
        this.logger = src.logger;
        this.prefix = newPrefix;
    }

    /**
     * A null prefix returns the message unchanged. Otherwise the prefix is wrapped in braces, e.g.
     * prefix "net" and message "up" give "{net} up". A null message still prints as "null".
     */
    public String formatMessage(String message) {
        return prefix != null ? ("{" + prefix + "} " + message) : message;
    }

    /**
     * Logs debug level message
     */
    public void debug(String message) {
        // The level check comes first so the prefixed string is only built when debug output is
        // enabled for this tag.
        if (isLogDebug())
            logger.debug(tag, formatMessage(message));
    }

    /**
     * Logs debug level message
     */
    public void debug(String message, Throwable err) {
        if (isLogDebug())
            logger.debug(tag, formatMessage(message), err);
    }

    /**
     * Logs info level message
     */
    public void info(String message) {
        // Info, warning and error are not level-checked here; every call reaches the wrapped
        // logger, which decides what to drop.
        logger.info(tag, formatMessage(message));
    }


    /**
     * Logs warning level message
     */
    public void warning(String message) {
        logger.warn(tag, formatMessage(message));
    }

    /**
     * Logs warning level message
     */
    public void warning(String message, Throwable err) {
        logger.warn(tag, formatMessage(message), err);
    }

    /**
     * Logs warning level message
     */
    public void warn(String message) {
        // Same as warning(String); both names route to logger.warn.
        logger.warn(tag, formatMessage(message));
    }

    /**
     * Logs warning level message
     */
    public void warn(String message, Throwable err) {
        logger.warn(tag, formatMessage(message), err);
    }


    /**
     * Logs trace level message
     */
    public void trace(String message) {
        if (isLogTrace())
            logger.trace(tag, formatMessage(message));
    }

    /**
     * Logs error level message
     */
    public void error(String message) {
        logger.error(tag, formatMessage(message));
    }

    /**
     * Logs error level message
     */
    public void error(String message, Throwable err) {
        logger.error(tag, formatMessage(message), err);
    }

    /**
     * Asks the wrapped logger on every call, so a change to its level takes effect at once.
     */
    public boolean isLogDebug() {
        return logger.isDebug(tag);
    }

    public boolean isLogTrace() {
        return logger.isTrace(tag);
    }


    /**
     * Returns null when tag is null or logging is disabled. Otherwise the result looks like
     * "{Player@12345} ", with a trailing space so it can be prepended directly.
     */
    public static String getTraceTag(Object tag, boolean enableLog) {
        return tag != null && enableLog ? ("{" + tag.getClass().getSimpleName() + "@" + System.identityHashCode(tag) + "} ") : null;
    }


    /**
     * With enableTrace false, trace messages are dropped whatever the wrapped logger allows; other
     * levels behave the same.
     */
    public static ObjectLogger create(ILogger logger, Object tag, String prefix, boolean enableTrace) {
        return enableTrace ? new ObjectLogger(logger, tag, prefix) : new SuppressTraceLogger(logger, tag, prefix);
    }

    public static ObjectLogger create(ILogger logger, Object tag, boolean enableTrace) {
        return enableTrace ? new ObjectLogger(logger, tag) : new SuppressTraceLogger(logger, tag);
    }

    /**
     * Suppresses trace
     */
    public static class SuppressTraceLogger extends ObjectLogger {
        public SuppressTraceLogger(ILogger logger, Object tag, String prefix) {
            super(logger, tag, prefix);
        }

        public SuppressTraceLogger(ILogger logger, Object tag) {
            super(logger, tag);
        }

        @Override
        public boolean isLogTrace() {
            // Returning false lets callers that check isLogTrace() skip building trace text.
            return false;
        }

        @Override
        public void trace(String message) {
        }
    }
}
