package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Prepares a download connection before it connects and reads the response headers after.
 */
public interface IHttpConnHandler extends IHttpConnInitializer {
    /**
     * Called once a response has arrived (also for 304), before the body is read.
     */
    boolean onResponse(HttpURLConnection connection) throws IOException;
}
