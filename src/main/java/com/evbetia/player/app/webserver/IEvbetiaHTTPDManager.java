/*
 * Handles server requests by path kind: GET parameters or a POST body go in, and an answer model
 * comes out; it can also reset a counter.
 */
package com.evbetia.player.app.webserver;

import java.util.List;
import java.util.Map;

public interface IEvbetiaHTTPDManager {

    WebServerAnswerModel setGetMethodParams(Map<String, List<String>> params, HTTPDUriType uriType);

    WebServerAnswerModel setPostBody(String body, HTTPDUriType uriType);

    void resetCounter();
}
