package com.evbetia.player.app.services.restore.client;

/**
 * service client for the viewer restore monitor
 */
public interface IRestoreOnInactivityClient {
    /**
     * Starts restore monitor to track screen inactivity.
     * <p>
     * This method will do nothing if feature is not enabled in app settings.
     */
    void start();

    /**
     * Cancels restore monitor.
     */
    void cancel();
}
