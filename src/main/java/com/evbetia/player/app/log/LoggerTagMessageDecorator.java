/*
 * Adds a bracketed tag before each message; tag net and message up give "[net] up".
 */
package com.evbetia.player.app.log;

/**
 * Prefixes every message with "[tag] ".
 */
public class LoggerTagMessageDecorator extends LoggerMessageDecorator {
    final String tag;

    public LoggerTagMessageDecorator(String tag, ILogger logger) {
        super(logger);
        this.tag = tag;
    }

    @Override
    public CharSequence formatMessage(CharSequence message) {
        return "[" + tag + "] " + message;
    }
}
