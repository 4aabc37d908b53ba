package com.evbetia.player.model.update.validators;

import java.io.IOException;

/**
 * A downloaded response that failed validation; the download is tried again only when the
 * validator marked the failure as retryable.
 */
public class InvalidResponseException extends IOException {
    private final boolean shouldRetry;

    public InvalidResponseException(String message) {
        this(message, false);
    }

    public InvalidResponseException(String message, boolean shouldRetry) {
        super(message);
        this.shouldRetry = shouldRetry;
    }

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
        this.shouldRetry = false;
    }

    public boolean shouldRetry() {
        return shouldRetry;
    }
}
