package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AppContext;

/**
 * Client for the main web server. Starting is queued as service work, while stopping runs at once
 * on the caller's thread.
 */
public class EvbetiaWebServerServiceClient implements IEvbetiaWebServerServiceClient {

    private static EvbetiaWebServerServiceClient sWebServerServiceClient;

    /**
     * Port value in Intent for Web server service
     */
    public static final String PORT = "PORT";


    /**
     * Use TLS in web server or not in Intent for Web server service
     */
    public static final String USE_TLS = "USE_TLS";

    /**
     * Keystore password in Intent for Web server service
     */
    public static final String TLS_KEYSTORE_PASSWORD = "TLS_KEYSTORE_PASSWORD";

    /**
     * Keystore file name, relative to the app files directory
     */
    public static final String KEYSTORE_FILE_PATH = "web_server_keystore.bks";

    @Override
    public void startWebServerService(Context context, WebServerParams params) {
        int port = params.getPort();

        // Ports outside 0..65535 are replaced by the preference port, e.g. 70000 becomes the
        // stored port. The change is written back into params.
        if (port < 0 || port > 65535) {
            // Fall back to the configured default port
            params.setPort(AppContext.getInstance().getSharedStore().getPrefWebServerPort());
            AppContext.logger().warn("startWebServerService", "incorrect port number, changed to default");
        }

        // Starting Web server service (inside APP context) via intent
        Intent intent = new Intent(context, EvbetiaWebServerService.class);
        intent.putExtra(PORT, params.getPort());
        intent.putExtra(USE_TLS, params.getUseTls());
        // The password travels as an intent extra and may be null; makeSecure treats null as
        // empty.
        intent.putExtra(TLS_KEYSTORE_PASSWORD, params.getKeystorePassword());

        EvbetiaWebServerService.enqueueWork(context, intent);
    }

    @Override
    public void stopWebServerService(Context context) {
        EvbetiaWebServerService.stopWork();
    }

    @Override
    public void restartWebServer(Context context, WebServerParams params) {
        // The stop takes effect at once, but the start only runs when the queued job is handled.
        stopWebServerService(context);
        startWebServerService(context, params);
    }
}
