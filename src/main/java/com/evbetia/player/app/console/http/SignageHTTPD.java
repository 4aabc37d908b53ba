/*
 * Serves the console over HTTP. Every request must carry the exact Basic authorization header
 * built from the configured user name and password; otherwise it gets a 401 with a challenge. An
 * authorized request under /service/ runs the control command named by its "method" parameter and
 * returns the resulting map as JSON, and any other path gets a small HTML greeting page. Failures
 * in command lookup or in the handler become status/detail entries in a 200 reply, not HTTP
 * errors.
 */
package com.evbetia.player.app.console.http;

import android.util.Base64;

import com.google.gson.Gson;
import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.console.api.ControlCommandRouter;
import com.evbetia.player.app.webserver.NanoHTTPD;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class SignageHTTPD extends NanoHTTPD {
    static final String SERVICE_PATH = "/service/";
    Gson gson = new Gson();
    IPlayerApiServiceClient apiClient;
    /**
     * Computed once, so each request needs only a byte comparison against its header.
     */
    final String expectedAuthorization;

    public SignageHTTPD(IPlayerApiServiceClient apiClient, int port, String userName, String password) {
        super(port);
        this.apiClient = apiClient;
        // HTTP basic authentication with the console's user name and password
        expectedAuthorization = "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }


    @Override
    public Response serve(IHTTPSession session) {
        String authorization = session.getHeaders().get("authorization");
        // The null check must come first because getBytes on null would throw;
        // MessageDigest.isEqual then compares the whole byte arrays rather than stopping at the
        // first mismatch.
        if (authorization == null || !MessageDigest.isEqual(expectedAuthorization.getBytes(StandardCharsets.UTF_8), authorization.getBytes(StandardCharsets.UTF_8))) {
            Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
            response.addHeader("WWW-Authenticate", "Basic realm=\"console\"");
            return response;
        }
        Method method = session.getMethod();
        String uri = session.getUri();
        Map<String, String> parms = session.getParms();
        if (uri.startsWith(SERVICE_PATH)) {
            // For example, /service/x?method=getTime answers {"time": <millis>}; the text after
            // /service/ is passed on, but the command comes only from "method".
            Map<String, Object> response = invokeService(uri.substring(SERVICE_PATH.length()), parms, session);
            return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(response));
        }
        System.out.println(method + " '" + uri + "' ");


        String msg = "<html><body><h1>Hello server</h1>\n";
        if (parms.get("username") == null) {
            msg += "<form action='?' method='get'>\n" + "  <p>Your name: <input type='text' name='username'></p>\n" + "</form>\n";
        } else {
            msg += "<p>Hello, " + escapeHtml(parms.get("username")) + "!</p>";
        }

        return newFixedLengthResponse(msg + "</body></html>\n");
    }

    // Escapes characters that would otherwise be interpreted as HTML markup
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * A LinkedHashMap keeps the JSON keys in the order handlers insert them.
     */
    private Map<String, Object> invokeService(String service, Map<String, String> parms, IHTTPSession session) {
        Map<String, Object> response = new LinkedHashMap<>();
        ControlCommandRouter router = null;
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // when "method" is absent, and both leave router null; method=foo gives
            // {"status":"error","detail":"command 'foo'not found"}.
            router = ControlCommandRouter.valueOf(parms.get("method"));
        } catch (Exception ex) {
            setError(response, "command '" + parms.get("method") + "'not found");
        }
        if (router != null) {
            try {
                router.invoke(getPlayerApi(), parms, response);
            } catch (Throwable ex) {
                setError(response, "command error: " + ex);
            }
        }
        return response;
    }

    private void setError(Map<String, Object> response, String detail) {
        response.put("status", "error");
        response.put("detail", detail);
    }

    public IPlayerApi getPlayerApi() throws Throwable {
        // Waits for the player API service binding on every command call, passing 5000 as the wait
        // limit.
        return apiClient.bindAndWait(5000);
    }
}
