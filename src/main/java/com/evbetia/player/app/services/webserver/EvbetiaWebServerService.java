/*
 * Runs two independent HTTP servers, a main one and a camera one. Each is held in a static pair of
 * fields (server and its manager) that acts as a slot shared by all callers. Start requests arrive
 * as Intents queued through enqueueWork. onHandleWork takes the class lock, picks a slot from the
 * camera flag, and either keeps a live server in that slot or clears a dead one before it builds,
 * optionally secures, and starts a new server. The static stop methods take the same lock, stop
 * their slot's server, reset its manager's counter and empty the slot.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.TrafficStats;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.webserver.NanoHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPDManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

/**
 * Service that starts and stops the main and camera web servers.
 */
public class EvbetiaWebServerService extends JobIntentService {

    private static final String TAG = "EvbetiaWebServerService";
    /**
     * Every request uses this one job id, so main and camera start requests are handled one after
     * another by this service.
     */
    private static final int JOB_ID = 1;

    // Main web server
    private static EvbetiaHTTPD evbetiaHTTPD;
    private static EvbetiaHTTPDManager manager;

    // Camera web server (separate port)
    private static EvbetiaHTTPD cameraHTTPD;
    private static EvbetiaHTTPDManager cameraManager;

    /**
     * Both EvbetiaWebServerServiceClient and CameraServerController queue their start Intents
     * here.
     */
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, EvbetiaWebServerService.class, JOB_ID, intent);
    }

    /**
     * This locks on the class, the same lock onHandleWork holds, so a stop cannot interleave with
     * a start that is filling the slots. It does nothing when no main server is stored.
     */
    public static synchronized void stopWork() {
        if (evbetiaHTTPD != null) {
            evbetiaHTTPD.stop();
            if (manager != null) manager.resetCounter();
            manager = null;
            evbetiaHTTPD = null;
            AppContext.logger().info(TAG, "stopWebServer successful");
        }
    }

    public static synchronized void stopCameraWork() {
        if (cameraHTTPD != null) {
            cameraHTTPD.stop();
            if (cameraManager != null) cameraManager.resetCounter();
            cameraManager = null;
            cameraHTTPD = null;
            AppContext.logger().info(TAG, "stopCameraWebServer successful");
        }
    }

    /**
     * Returns false both when no camera server is stored and when the stored one is no longer
     * alive.
     */
    public static boolean isCameraServerAlive() {
        return cameraHTTPD != null && cameraHTTPD.isAlive();
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        // The class lock is held for the whole start, so the slot check, server creation and slot
        // assignment happen as one step relative to stopWork and stopCameraWork.
        synchronized (EvbetiaWebServerService.class) {
            startWebServer(intent);
        }
    }

    private void startWebServer(Intent intent) {
        IAppContext appContext = AppContext.getInstance();

        // A missing flag selects the main server; EvbetiaWebServerServiceClient never sets it.
        boolean isCameraServer = intent.getBooleanExtra(CameraServerController.EXTRA_IS_CAMERA_SERVER, false);

        // The default applies only when the Intent has no PORT extra: 8080 for the camera,
        // otherwise the stored preference.
        int port = intent.getIntExtra(EvbetiaWebServerServiceClient.PORT,
                isCameraServer ? 8080 : appContext.getSharedStore().getPrefWebServerPort());
        boolean useTls = intent.getBooleanExtra(EvbetiaWebServerServiceClient.USE_TLS, false);

        // Check if server already running
        if (!stopExistingServer(isCameraServer, appContext)) return;

        // Reached only when the slot is empty or its dead server has just been cleared.
        EvbetiaHTTPDManager newManager = new EvbetiaHTTPDManager(AppContext.getInstance());
        EvbetiaHTTPD httpServer = new EvbetiaHTTPD(port, newManager);

        try {
            if (!httpServer.isAlive()) {
                // Tags this thread's network traffic with its thread id for TrafficStats
                // accounting before start opens the socket.
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                // TLS is configured before start, so the secure socket factory is in place when
                // the server begins listening.
                if (useTls)
                    makeSecure(httpServer, intent.getStringExtra(EvbetiaWebServerServiceClient.TLS_KEYSTORE_PASSWORD));
                httpServer.start();
                appContext.getLogger().info(TAG, (isCameraServer ? "startCameraWebServer" : "startWebServer") + " successful");

                // Slots are filled only after start succeeds, so a failed start never leaves a
                // server stored.
                if (isCameraServer) {
                    cameraHTTPD = httpServer;
                    cameraManager = newManager;
                } else {
                    evbetiaHTTPD = httpServer;
                    manager = newManager;
                }
            }
        } catch (Exception e) {
            // Any failure, including keystore errors from makeSecure, tears down the new server
            // and manager and shows a red system message. The slot stays empty.
            appContext.getLogger().error(TAG, "web server start error", e);
            httpServer.stop();
            newManager.resetCounter();
            appContext.displaySystemMessage(null, "Web server start error " + e.getMessage(), Color.RED);
        }
    }

    /**
     * Returns false when a live server already holds the slot, and the caller then keeps it and
     * ignores the requested port and TLS settings. Otherwise it clears any dead server and returns
     * true. For example, if the camera slot holds a server that stopped listening, that server is
     * stopped, its counter is reset, both camera fields are set to null, and the result is true.
     */
    private boolean stopExistingServer(boolean isCameraServer, IAppContext appContext) {
        EvbetiaHTTPD current = isCameraServer ? cameraHTTPD : evbetiaHTTPD;
        EvbetiaHTTPDManager mgr = isCameraServer ? cameraManager : manager;

        if (current != null) {
            if (current.isAlive()) {
                appContext.getLogger().info(TAG,
                        (isCameraServer ? "cameraWebServer" : "webServer")
                                + " already running on port " + current.getListeningPort()
                                + ", reusing existing instance");
                return false;
            } else {
                // Stop errors are only logged, so the slot is still cleared and a new server can
                // start.
                try {
                    current.stop();
                } catch (Exception e) {
                    appContext.getLogger().error(TAG,
                            "Error stopping " + (isCameraServer ? "camera web server" : "web server"), e);
                }
                if (mgr != null) mgr.resetCounter();
                if (isCameraServer) {
                    cameraHTTPD = null;
                    cameraManager = null;
                } else {
                    evbetiaHTTPD = null;
                    manager = null;
                }
            }
        }
        return true;
    }

    /**
     * Loads the keystore file from the app files directory using the given password, or an empty
     * one when it is null. The same password unlocks the key entries. The resulting SSL socket
     * factory is handed to the server. Throws if the file is missing or the password does not
     * match.
     */
    private void makeSecure(EvbetiaHTTPD httpd, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        char[] passArray;

        if (password != null) {
            passArray = password.toCharArray();
        } else {
            passArray = new char[0];
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        File keystoreFile = new File(this.getFilesDir().getAbsolutePath() + "/" + EvbetiaWebServerServiceClient.KEYSTORE_FILE_PATH);
        try (InputStream keystoreStream = new FileInputStream(keystoreFile)) {
            keyStore.load(keystoreStream, passArray);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passArray);
        httpd.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
    }
}
