/*
 * Wraps a URL string so it can be handed on as a CharSequence while it also carries an optional
 * connection handler. Every CharSequence method reads the URL, and initConnection and onResponse
 * forward to the handler when one was given.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A URL that brings its own connection handler; the update handlers take it wherever a
 * CharSequence URL is accepted.
 */
public class HttpSource implements CharSequence, IHttpConnHandler {
    /**
     * toString returns this string itself, so code that turns the CharSequence into a String gets
     * the plain URL.
     */
    private final String url;
    private final IHttpConnHandler connHandler;

    public HttpSource(String url) {
        // Without a handler, initConnection does nothing and onResponse returns false.
        this(url, null);
    }

    public HttpSource(String url, IHttpConnHandler connHandler) {
        this.url = url;
        this.connHandler = connHandler;
    }

    public IHttpConnHandler getConnHandler() {
        return connHandler;
    }

    @Override
    public void initConnection(HttpURLConnection connection) throws IOException {
        if (connHandler != null) {
            connHandler.initConnection(connection);
        }
    }

    @Override
    public boolean onResponse(HttpURLConnection connection) throws IOException {
        // Gives false when no handler was given, otherwise whatever the handler returns.
        return connHandler != null && connHandler.onResponse(connection);
    }

    @Override
    public int length() {
        return url.length();
    }

    @Override
    public char charAt(int index) {
        return url.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return url.subSequence(start, end);
    }

    @Override
    public String toString() {
        return url;
    }
}
