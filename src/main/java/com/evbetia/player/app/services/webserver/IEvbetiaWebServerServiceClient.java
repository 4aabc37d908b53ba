package com.evbetia.player.app.services.webserver;

import android.content.Context;

/**
 * Starts, stops and restarts the main web server; the camera server is driven by
 * CameraServerController instead.
 */
public interface IEvbetiaWebServerServiceClient {

    /**
     * Start web server service
     */
    void startWebServerService(Context context, WebServerParams params);

    /**
     * Stop web server service
     */
    void stopWebServerService(Context context);

    /**
     * Restart web server service with given configuration
     */
    void restartWebServer(Context context, WebServerParams params);
}
