/*
 * Declares starting on a port, stopping, and querying running state and port.
 */
package com.evbetia.player.app.event.camera.sony;

public interface ICameraServerController {
    void start(int port);
    void stop();
    boolean isRunning();
    int getPort();
}
