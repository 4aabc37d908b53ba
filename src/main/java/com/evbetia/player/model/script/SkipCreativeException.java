package com.evbetia.player.model.script;

/**
 * Thrown while a template is evaluated to tell that the creative is to be skipped.
 */
public class SkipCreativeException extends RuntimeException {

    public SkipCreativeException() {
        super("skip creative");
    }
}
