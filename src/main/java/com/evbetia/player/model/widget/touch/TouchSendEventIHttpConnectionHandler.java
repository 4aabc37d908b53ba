/*
 * Posts a touch send-event as a JSON body to another player. initConnection applies the shared
 * JSON POST parameters, turns on output and writes the event; onResponse only logs the connection
 * and returns false.
 */
package com.evbetia.player.model.widget.touch;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.JsonPostConnectionHandler;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;
import com.evbetia.player.util.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;

public class TouchSendEventIHttpConnectionHandler implements IHttpConnHandler {

    private static final String TAG = "TouchSendEventIHttpConnectionHandler";

    private final Gson gson = new Gson();
    private final TouchSendEventModel sendEventModel;

    public TouchSendEventIHttpConnectionHandler(TouchSendEventModel sendEventModel) {
        this.sendEventModel = sendEventModel;
    }

    @Override
    public void initConnection(HttpURLConnection urlConnection) throws IOException {
        JsonPostConnectionHandler.setConnectionParameters(urlConnection);
        // Output must be enabled before getOutputStream is called, otherwise HttpURLConnection
        // refuses to open the stream.
        urlConnection.setDoOutput(true);

        // The body holds just the event name and data; the ip and port travel in the url.
        urlConnection.getOutputStream().write(gson.toJson(sendEventModel.getEventDataRequestModel())
                .getBytes(Strings.UTF8));

    }

    @Override
    public boolean onResponse(HttpURLConnection conn) {
        AppContext.logger().info(TAG, "connection: " + conn);
        return false;
    }
}
