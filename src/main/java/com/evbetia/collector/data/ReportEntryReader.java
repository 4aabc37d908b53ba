/*
 * Reads report entries from a plain or gzip-compressed character stream by filling one CharBuffer
 * and letting an IReportEntryParser take rows from it. readEntry first drains what is left in the
 * buffer, then refills it until the parser yields an entry or input ends, when parseLast gets a
 * final call. For files, buffer sizes follow the file length.
 */
package com.evbetia.collector.data;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportEntryReader implements Closeable {
	static int MAX_BUF_SIZE = 64 << 10;
	static Logger logger = LogManager.getLogger(ReportEntryReader.class);

	InputStream fileStream;
	InputStreamReader input;
	CharBuffer data;
	IReportEntryParser entryParser;
	int bufSize = MAX_BUF_SIZE;

	public ReportEntryReader(File zipFile, IReportEntryParser parser, boolean isZipped) throws IOException {
		final int fileBufSize;
		// Files below this length size their buffers from the length; larger ones use MAX_BUF_SIZE
		// (64 KiB).
		if( zipFile.length() < 107374182L )
			fileBufSize = (int) zipFile.length();
		else
			fileBufSize = MAX_BUF_SIZE;

		// round the expanded size up to a power of two
		int expandedBufSize = fileBufSize << 4;
		// Rounds up to the next power of two and doubles exact powers: a 1000-byte file gives
		// 16000, whose top bit is 2^13, so 16384; an empty file gives 2^0 = 1.
		expandedBufSize = (int)Math.pow(2, expandedBufSize == 0? 0 : (32 - Integer.numberOfLeadingZeros(expandedBufSize)));
		InputStream stream = createFileStream(zipFile, Math.min(MAX_BUF_SIZE, Math.max(1, fileBufSize)));
		try {
			init(
				stream,
				isZipped,
				Math.min(MAX_BUF_SIZE, expandedBufSize),
				parser);
		}
		catch(IOException | RuntimeException e) {
			// Closes the file stream when setting up the reader fails (for example reading the
			// gzip header), since close() could not reach it.
			IOUtils.closeQuietly(stream);
			throw e;
		}
	}

	public ReportEntryReader(InputStream source, boolean isZipped, IReportEntryParser parser) throws IOException {
		init(source, isZipped, MAX_BUF_SIZE, parser);
	}

	protected void init(InputStream source, boolean isZipped, int bufSize, IReportEntryParser parser) throws IOException {
		this.bufSize = bufSize;
		if( isZipped ) {
			GZIPInputStream zipInput = new GZIPInputStream(source, bufSize);
			input = new InputStreamReader(zipInput);
		} else {
			input = new InputStreamReader(source);
		}

		data = CharBuffer.allocate(bufSize);
		((Buffer) data).flip();
		entryParser = parser;
	}

	public ReportEntryReader(InputStream source, IReportEntryParser parser) throws IOException {
		this(source, true, parser);
	}

	public ReportEntryReader(File zipFile, IReportEntryParser parser) throws IOException {
		this(zipFile, parser, true);
	}

	public ReportEntryReader(String sourcePath, IReportEntryParser parser) throws IOException {
		this(new File(sourcePath), parser);
	}

	protected InputStream createFileStream(File file, int bufSize) throws FileNotFoundException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis, bufSize);
			fileStream = bis;
		}
		catch(Exception e){
			// Close all streams now:
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(fis);
			throw e;
		}
		return fileStream;
	}

	public IReportEntry readEntry() throws IOException {
		IReportEntry result = null;

		if( data.hasRemaining() ) {
			result = entryParser.parseNext(data);
			if( result != null )
				return result;
			// A null result with chars still unread means the parser stopped mid-buffer, and the
			// refill below would overwrite them.
			if( data.hasRemaining() )
				throw new IOException("inconsistent parser state");
		}
		while(result == null) {
			// Each read overwrites the buffer from index 0, so anything left from the previous
			// fill is replaced.
			int rd = input.read(data.array(), 0, data.capacity());
			if( rd > 0 ) {
				((Buffer) data).position(0);
				((Buffer) data).limit(rd);
				result = entryParser.parseNext(data);
			}
			else if( rd < 0 ) {
				result = entryParser.parseLast();
				break;
			}
			else {
				// A read of 0 chars waits 1 ms and retries; an interruption surfaces as
				// IOException.
				logger.warn("data not ready, delaying");
				try {
					Thread.sleep(1);
				}
				catch(Exception ex ) {
					throw new IOException("the thread has been interrupted", ex);
				}
			}
		}

		return result;
	}

	@Override
	public void close() throws IOException {
		// Only file-based readers set fileStream, so readers built from a caller's InputStream
		// close nothing here.
		if( fileStream != null ) {
			try {
				input.close();
			}
			finally {
				fileStream.close();
			}
		}
	}
}
