/*
 * Runs GET requests for subclasses on a shared daemon thread pool. httpsGet builds the query URL
 * and returns a token at once. A worker then opens the connection, reads a 2xx body as UTF-8 and
 * hands it to onResult, or hands any failure to onError. Handlers run on the worker thread, not
 * the caller's. Cancelling a token only suppresses the callbacks; the request itself still runs to
 * its end.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * Base of the services that call the app server: each request runs on a background thread and
 * reports to its IResultHandler.
 */
public abstract class AbstractHttpService {
    /**
     * A cached pool makes threads on demand and reuses idle ones. Daemon threads don't keep the
     * JVM alive at exit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http-service");
        t.setDaemon(true);
        return t;
    });

    protected final IAppContext appContext;

    public AbstractHttpService(IAppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Identifies one request; a cancelled request reports nothing.
     */
    public static class AsyncRequestToken {
        public final String url;
        /**
         * Volatile because cancel is called from a different thread than the worker that checks
         * it.
         */
        volatile boolean cancelled;

        public AsyncRequestToken(String url) {
            this.url = url;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public interface IResultHandler {
        void onResult(AsyncRequestToken request, String data, HttpURLConnection connection);

        void onError(AsyncRequestToken request, Exception ex, String errorMessage);
    }

    /**
     * Common part of the server's answers: result "OK" on success, else a message.
     */
    public static class ResultEntity {
        public String result;
        public String message;

        public boolean isSuccessfull() {
            // Constant-first equals, so a null result counts as failure instead of throwing.
            return "OK".equals(result);
        }

        public String getMessage(String defaultMessage) {
            return message != null ? message : defaultMessage;
        }
    }

    /**
     * GETs url with the params added to its query; the body of a 2xx answer goes to
     * handler.onResult, anything else to handler.onError.
     */
    protected AsyncRequestToken httpsGet(String url, Map<String, String> params, IResultHandler handler) {
        final AsyncRequestToken token = new AsyncRequestToken(buildUrl(url, params));
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(token.url).openConnection();
                // Timeouts and the User-Agent come from the app context for every request.
                connection.setConnectTimeout(appContext.getConnectionTimeout());
                connection.setReadTimeout(appContext.getReadTimeout());
                connection.setRequestProperty("User-Agent", appContext.getUserAgentString());
                int code = connection.getResponseCode();
                // Integer division keeps only 200 to 299. A 304 or 404, for example, becomes an
                // IOException that reaches onError.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String data;
                try (InputStream is = connection.getInputStream()) {
                    data = IOUtils.toString(is, StandardCharsets.UTF_8);
                }
                // Checked after the body is read, so a cancel during the download still drops the
                // result.
                if (!token.isCancelled())
                    handler.onResult(token, data, connection);
            } catch (Exception e) {
                appContext.getLogger().debug(this, "request failed " + token.url, e);
                // The handler's message passes the exception text through getSafeMessage; the full
                // exception goes only to the debug log.
                if (!token.isCancelled())
                    handler.onError(token, e, "Server connection error: " + appContext.getSafeMessage(e.getMessage()));
            } finally {
                // Runs after the callback returns, so the connection given to onResult is only
                // usable during that call.
                if (connection != null)
                    connection.disconnect();
            }
        });
        return token;
    }

    static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty())
            return url;
        StringBuilder sb = new StringBuilder(url);
        // Continues an existing query when the URL already has '?': for example, a?x=1 with {y: 2}
        // gives a?x=1&y=2.
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value drops its key as well.
            if (e.getValue() == null)
                continue;
            try {
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            sep = '&';
        }
        return sb.toString();
    }
}
