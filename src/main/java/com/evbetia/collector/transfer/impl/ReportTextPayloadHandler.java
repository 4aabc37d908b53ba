/*
 * Plain text payload format. It returns the buffered stream classes, which add buffering and leave
 * the bytes unchanged. It reports the text type tag, an empty string for content encoding and
 * application/text for content type.
 */
package com.evbetia.collector.transfer.impl;

import com.evbetia.collector.transfer.ReportPayloadHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the simple text based payload handler
 */
public class ReportTextPayloadHandler implements ReportPayloadHandler {

    @Override
    public Class<? extends OutputStream> getOutputStream() {
        return BufferedOutputStream.class;
    }

    @Override
    public Class<? extends InputStream> getInpuStream() {
        return BufferedInputStream.class;
    }

    @Override
    public ReportPayloadType getType() {
        return ReportPayloadType.text;
    }

    @Override
    public String getContentEncoding() {
        return "";
    }

    @Override
    public String getContentType() {
        return "application/text";
    }
}
