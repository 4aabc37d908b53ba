/*
 * Gzip payload format. It returns the GZIP stream classes rather than instances, so a caller
 * builds its own stream around a raw one. It reports gzip as both the type tag and the content
 * encoding, and application/gzip as the content type.
 */
package com.evbetia.collector.transfer.impl;

import com.evbetia.collector.transfer.ReportPayloadHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Implementation of the gzip based payload handler
 */
public class ReportGzipPayloadHandler implements ReportPayloadHandler {

    @Override
    public Class<? extends OutputStream> getOutputStream() {
        return GZIPOutputStream.class;
    }

    @Override
    public Class<? extends InputStream> getInpuStream() {
        return GZIPInputStream.class;
    }

    @Override
    public ReportPayloadType getType() {
        return ReportPayloadType.gzip;
    }

    @Override
    public String getContentEncoding() {
        return "gzip";
    }

    @Override
    public String getContentType() {
        return "application/gzip";
    }
}
