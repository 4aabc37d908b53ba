/*
 * Maps the request paths the player's HTTP server answers to a fixed set of kinds; each constant
 * holds its path, and the lookup turns an incoming path back into its constant.
 */
package com.evbetia.player.app.webserver;

public enum HTTPDUriType {
    ADD("/add"),
    MINUS("/minus"),
    RESET_COUNTER("/reset_counter"),
    EVENT("/event"),
    GET_PROPS("/get_props");

    private final String uri;

    HTTPDUriType(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public static HTTPDUriType getHTTPDUriTypeByUri(String uri) {
        if (uri == null) {
            return null;
        }
        for (HTTPDUriType type : values()) {
            // Matching ignores case and allows one trailing slash, so "/ADD/" resolves to ADD,
            // while "/add//" or an unknown path gives null.
            if (type.uri.equalsIgnoreCase(uri) || (type.uri + "/").equalsIgnoreCase(uri)) {
                return type;
            }
        }
        return null;
    }
}
