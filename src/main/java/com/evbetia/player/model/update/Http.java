/*
 * Static helpers for plain HTTP over HttpURLConnection. hit sends a GET and reports only the
 * status, while fetchString and fetch read the response body into a string or a stream. Each one
 * opens its connection through openConnection, which also tags the current thread for traffic
 * statistics. Each one disconnects in a finally block, whether or not the call succeeds.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class Http {

    public static class HttpResponse {
        public final String responseData;
        public final String responseMessage;
        public final int responseCode;

        public HttpResponse(String responseData, String responseMessage, int responseCode) {
            this.responseData = responseData;
            this.responseMessage = responseMessage;
            this.responseCode = responseCode;
        }
    }

    /**
     * Returns the status code and message with an empty body string, and the body is never read. A
     * url that is also an IHttpConnHandler can adjust the connection before connect is called.
     */
    public static HttpResponse hit(IAppContext app, CharSequence url) throws IOException {

        HttpURLConnection conn = Http.openConnection(new URL(url.toString()));
        try {

            conn.setConnectTimeout(app.getConnectionTimeout());
            conn.setReadTimeout(app.getReadTimeout());
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            if (url instanceof IHttpConnHandler) {
                ((IHttpConnHandler) url).initConnection(conn);
            }
            conn.connect();

            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            return new HttpResponse("", message, code);
        } finally {
            conn.disconnect();
        }
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        // prepare Http connection with Tag for statistics
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        Platform.INSTANCE.setThreadTrafficStatsTag(0x9);
        return conn;
    }

    public static String fetchString(URL url, int timeout) throws IOException {
        HttpURLConnection conn = Http.openConnection(url);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // The same timeout is used for connect and read, the body is decoded as UTF-8, and the
        // input stream is closed before disconnect runs.
        try (InputStream in = conn.getInputStream()) {
            return IOUtils.toString(in, Strings.UTF8);
        } finally {
            conn.disconnect();
        }
    }

    public static void fetch(URL url, OutputStream os, int timeout) throws IOException {
        HttpURLConnection conn = Http.openConnection(url);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // The caller's stream is only written to; closing it is left to the caller.
        try (InputStream in = conn.getInputStream()) {
            IOUtils.copy(in, os);
        } finally {
            conn.disconnect();
        }
    }
}
