package com.evbetia.player.app.log;

import com.evbetia.player.util.ObjectUtil;

/**
 * Builds the log tag of a message source: the text itself for a CharSequence, the simple class
 * name for a Class, otherwise the simple class name of the source.
 */
public class LogTagFormatter {
    final ILogger logger;

    public LogTagFormatter(ILogger logger) {
        this.logger = logger;
    }

    public CharSequence formatTag(Object source) {
        if (source == null)
            return "null";
        if (source instanceof CharSequence)
            return source.toString();
        if (source instanceof Class)
            return ObjectUtil.getSimpleClassName((Class<?>) source);
        return ObjectUtil.getSimpleClassName(source.getClass());
    }
}
