/*
 * Reads report entries one at a time from a file or stream, gzip-compressed by default, decoding
 * bytes with the platform default charset. The characters go in chunks through a single CharBuffer
 * to an IReportEntryParser. A constructor sizes the buffers and calls init, which sets up the
 * reader chain and an empty buffer. readEntry then refills the buffer whenever the parser has used
 * it up, returns each entry the parser yields, and calls parseLast at end of input. close releases
 * the reader and the file stream when a file was opened here.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class ReportEntryReader
        implements Closeable {
    public static int MAX_BUF_SIZE = 64 * 1024;       // 64k

    public InputStream fileStream;
    public InputStreamReader input;
    public IReportEntryParser entryParser;

    public CharBuffer data;
    public int bufSize = MAX_BUF_SIZE;

    public ReportEntryReader(File dataFile, IReportEntryParser entryParser, boolean gzipped) throws IOException {
        // define buffer size
        long fileSize = dataFile.length();
        // The byte size is capped at MAX_BUF_SIZE / 8 = 8192; smaller files use their own length.
        int initBufSize = fileSize < (MAX_BUF_SIZE / 8) ? (int) dataFile.length() : MAX_BUF_SIZE / 8; // in bytes
        int bitsInByte = 8;
        int bitCount = initBufSize * bitsInByte; // in bits
        // smallest power of two above the bit count
        int charBufSize = (int) Math.pow(2, bitCount == 0 ? 0 : Integer.SIZE - Integer.numberOfLeadingZeros(bitCount));

        // Math.max keeps the size at least 1 for an empty file, since BufferedInputStream rejects
        // a size of 0.
        fileStream = createFileStream(dataFile, Math.max(1, Math.min(MAX_BUF_SIZE, initBufSize)));

        try {
            init(fileStream, gzipped, Math.min(MAX_BUF_SIZE, charBufSize), entryParser);
        } catch (IOException err) {
            // The file stream was opened before init, so it is closed here when setup fails, for
            // example when the gzip header can't be read.
            IOUtils.closeQuietly(fileStream);
            throw err;
        }
    }

    public ReportEntryReader(InputStream dataStream,
                             boolean gzipped,
                             IReportEntryParser entryParser)
            throws IOException {
        // bufSize still holds its initial MAX_BUF_SIZE here, so stream input gets 64k-char
        // buffers.
        init(dataStream, gzipped, bufSize, entryParser);
    }

    public ReportEntryReader(InputStream dataStream, IReportEntryParser entryParser) throws IOException {
        this(dataStream, true, entryParser);
    }

    public ReportEntryReader(File dataFile, IReportEntryParser entryParser) throws IOException {
        this(dataFile, entryParser, true);
    }

    public ReportEntryReader(String fileName, IReportEntryParser entryParser) throws IOException {
        this(new File(fileName), entryParser);
    }

    public void init(InputStream dataStream,
                     boolean gzipped,
                     int bufferSize,
                     IReportEntryParser entryParser) throws IOException {
        bufSize = bufferSize;

        if (gzipped) {
            // GZIPInputStream reads and checks the gzip header in its constructor, so non-gzip
            // input fails at this point.
            GZIPInputStream gzipInput = new GZIPInputStream(dataStream, bufferSize);
            input = new InputStreamReader(gzipInput);
        } else {
            input = new InputStreamReader(dataStream);
        }

        data = CharBuffer.allocate(bufferSize);
        // Flipping the fresh buffer sets its limit to 0. The buffer thus starts empty, and the
        // first readEntry goes straight to reading input.
        data.flip();

        this.entryParser = entryParser;
    }

    public InputStream createFileStream(File dataFile, int bufSize) throws FileNotFoundException {
        InputStream stream = null;
        BufferedInputStream bufferedStream = null;
        try {
            stream = new FileInputStream(dataFile);
            bufferedStream = new BufferedInputStream(stream, bufSize);

            // Also stored in fileStream. close acts only when this field is set, so readers built
            // on a caller's stream leave that stream open.
            fileStream = bufferedStream;
            return fileStream;

        } catch (Exception err) {
            IOUtils.closeQuietly(bufferedStream);
            IOUtils.closeQuietly(stream);
            throw err;
        }
    }

    public IReportEntry readEntry() throws IOException {
        IReportEntry entry = null;

        // Characters left from the previous fill are parsed first. A null result while characters
        // still remain means the parser stopped partway through the buffer, which is reported as
        // an error.
        if (data.hasRemaining()) {
            entry = entryParser.parseNext(data);
            if (entry != null) {
                return entry;
            } else if (data.hasRemaining()) {
                throw new IOException("inconsistent parser state");
            }
        }

        // read until next report entry is found or stream does not have any more data
        while (entry == null) {
            // Each fill overwrites the array from index 0. Position 0 and limit read then mark
            // just the fresh characters, and a null parse result loops round to read more.
            int read = input.read(data.array(), 0, data.capacity());
            if (read > 0) {
                data.position(0);
                data.limit(read);

                entry = entryParser.parseNext(data);
                continue;
            }

            // A negative count means end of stream. parseLast returns a final row or null, so a
            // null from readEntry means there are no more entries.
            if (read < 0) {
                // end of stream reached, parse the leftover
                entry = entryParser.parseLast();
                return entry;
            }

            // just wait a little
            System.err.println("data not ready, delaying");
            try {
                Thread.sleep(1);
            } catch (Exception err) {
                // An interrupt during the pause surfaces to the caller as an IOException.
                throw new IOException("the thread has been interrupted", err);
            }
        }

        return entry;
    }

    @Override
    public void close() throws IOException {
        if (null != fileStream) {
            try {
                // The file stream is closed in finally, so it is released even when closing the
                // reader chain throws.
                input.close();
            } finally {
                fileStream.close();
            }
        }
    }
}
