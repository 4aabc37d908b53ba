/*
 * Declares one callback that gets an HttpURLConnection to configure and may fail with IOException.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface IHttpConnInitializer {
    void initConnection(HttpURLConnection connection) throws IOException;
}
