package com.evbetia.player.app.webserver;

/**
 * The player's HTTP servers are built on NanoHTTPD 2.3.1 (org.nanohttpd:nanohttpd).
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }
}
