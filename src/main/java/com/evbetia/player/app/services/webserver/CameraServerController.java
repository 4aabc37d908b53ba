/*
 * Starts, stops and queries the camera HTTP server through EvbetiaWebServerService. start puts the
 * port and a camera flag into an Intent and queues it as background work. stop and isRunning call
 * the service's static camera methods directly. The port field holds only the last requested port,
 * so it can differ from the live server if the queued start fails or a running camera server is
 * kept.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.event.camera.sony.ICameraServerController;

/**
 * Controller for the camera's local HTTP server.
 * Kept apart from the main web server and runs on its own port.
 */
public class CameraServerController implements ICameraServerController {

    /**
     * This is an Intent extra key. EvbetiaWebServerService reads it to choose between the camera
     * slot and the main slot.
     */
    public static final String EXTRA_IS_CAMERA_SERVER = "EXTRA_IS_CAMERA_SERVER";
    private volatile int port = 8080;

    public CameraServerController() {
    }

    @Override
    public synchronized void start(int port) {
        // The port is recorded before queuing, so getPort shows the request at once, before the
        // service has started anything.
        this.port = port;
        Context context = ((IAndroidAppContext) AppContext.getInstance()).getContext();
        Intent intent = new Intent(context, EvbetiaWebServerService.class);
        intent.putExtra(EXTRA_IS_CAMERA_SERVER, true);
        intent.putExtra(EvbetiaWebServerServiceClient.PORT, port);
        // The work is queued asynchronously, so isRunning stays false until onHandleWork has
        // started the server.
        EvbetiaWebServerService.enqueueWork(context, intent);
    }

    @Override
    public synchronized void stop() {
        EvbetiaWebServerService.stopCameraWork();
    }

    @Override
    public boolean isRunning() {
        return EvbetiaWebServerService.isCameraServerAlive();
    }

    @Override
    public int getPort() {
        return port;
    }
}
