/*
 * Checked exception that onLoadSuccess implementations may throw when loaded content cannot be
 * applied.
 */
package com.evbetia.player.model.update;

public class UpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateException() {
        super();
    }

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(Throwable cause) {
        super(cause);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }

}
