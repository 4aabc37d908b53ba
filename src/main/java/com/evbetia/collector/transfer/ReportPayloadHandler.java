/*
 * Describes one report payload format: the stream classes used to write and read it, its type tag,
 * and the content encoding and content type strings that go with it.
 */
package com.evbetia.collector.transfer;

import java.io.InputStream;
import java.io.OutputStream;

public interface ReportPayloadHandler {
    public static enum ReportPayloadType {
        gzip, text, error, url
    }

    Class<? extends OutputStream> getOutputStream();

    Class<? extends InputStream> getInpuStream();

    ReportPayloadType getType();

    String getContentEncoding();

    String getContentType();
}
