/*
 * Serves the app's embedded HTTP endpoints by routing each request on its method. GET query
 * parameters and POST bodies go to the IEvbetiaHTTPDManager together with the URI type resolved
 * from the path, and the returned WebServerAnswerModel becomes a JSON response. PUT bodies go as
 * raw bytes to the SonyCameraController, and any other method falls back to the NanoHTTPD base
 * implementation. The manager is supplied at construction, while the camera controller is looked
 * up through Koin only when a PUT first needs it.
 */
package com.evbetia.player.app.webserver;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.sony.SonyCameraController;
import com.evbetia.player.model.update.JsonPostConnectionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class EvbetiaHTTPD extends NanoHTTPD {

    private static final String TAG = "EvbetiaHTTPD";

    private static final String CONTENT_TYPE = "application/json";

    /**
     * Lazy Koin injection: the controller is not resolved until getValue() is first called in the
     * PUT branch.
     */
    private final Lazy<SonyCameraController> sonyController = KoinJavaComponent.inject(SonyCameraController.class);

    private final IEvbetiaHTTPDManager manager;
    public EvbetiaHTTPD(int port, IEvbetiaHTTPDManager manager) {
        super(port);
        this.manager = manager;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();
        // The resolved type is passed on unchanged; both manager entry points answer a null type
        // with the error model.
        HTTPDUriType httpdUriType = HTTPDUriType.getHTTPDUriTypeByUri(uri);

        switch (method) {
            case GET:
                WebServerAnswerModel model = manager.setGetMethodParams(session.getParameters(), httpdUriType);
                return getResponse(model);
            case POST:
                try {
                    // A missing header makes parseInt receive null and throw
                    // NumberFormatException, which the catch below turns into a plain BAD_REQUEST
                    // text response.
                    int contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
                    if (contentLength < 0) {
                        AppContext.logger().error(TAG, "incorrect POST content length: " + contentLength);
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
                    }
                    // Reads at most contentLength bytes and stops early at end of stream, so a
                    // shorter body yields fewer bytes rather than an error.
                    byte[] contentBytes = readBody(session.getInputStream(), contentLength);
                    // Decoded with the platform default charset.
                    String content = new String(contentBytes);
                    WebServerAnswerModel resp = manager.setPostBody(content, httpdUriType);
                    return getResponse(resp);
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                    AppContext.logger().error(TAG, "incorrect POST body", e);
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
                }

            case PUT:
                try {
                    byte[] raw = EvbetiaHttpUtils.extractBodyBytes(session);
                    // An empty payload is acknowledged with OK without calling the controller.
                    if (raw.length == 0) {
                        AppContext.logger().warn(TAG, "Empty meta payload at " + uri + " — not saving");
                        return newFixedLengthResponse(Response.Status.OK.getDescription());
                    }
                    String encoding = session.getHeaders().get("content-encoding");
                    sonyController.getValue().handleRawPayloadBytes(uri, raw, encoding);
                    return newFixedLengthResponse(Response.Status.OK.getDescription());
                } catch (Throwable t) {
                    AppContext.logger().error(TAG, "Error handling PUT meta", t);
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR.getDescription());
                }
        }
        // Reached only for methods other than GET, POST and PUT, since each of those cases
        // returns.
        return super.serve(session);
    }

    /**
     * Serializes the model's answer first, then maps OK and BAD_REQUEST to a JSON response with
     * that body; any other status gets a plain BAD_REQUEST description instead of the JSON body.
     */
    private Response getResponse(WebServerAnswerModel model) {
        Response.Status answerType = model.getAnswerType();
        byte[] body = JsonPostConnectionHandler.getJsonBodyLikeByte(model.getAnswer());

        switch (answerType) {
            case OK:
                return getResponse(body, Response.Status.OK);
            case BAD_REQUEST:
                return getResponse(body, Response.Status.BAD_REQUEST);
            default:
                return newFixedLengthResponse(Response.Status.BAD_REQUEST.getDescription());
        }
    }

    private static byte[] readBody(InputStream in, int length) throws IOException {
        // Initial capacity is capped at 8192 so a large declared length does not preallocate; the
        // stream grows as data arrives. For a length of 20000 the loop reads chunks of at most
        // 8192, 8192 and 3616 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Fixed-length JSON response whose declared length is the byte count of the serialized body.
     */
    private Response getResponse(byte[] body, Response.Status status) {
        return newFixedLengthResponse(status, CONTENT_TYPE, new ByteArrayInputStream(body), body.length);
    }
}
