package com.evbetia.collector.data;

import java.io.IOException;
import java.nio.CharBuffer;

public interface IReportEntryParser {
	/**
	 * Returns the next complete row from the buffer, or null when the buffer holds no more.
	 */
	IReportEntry parseNext(CharBuffer buffer) throws IOException;
	/**
	 * Returns the row left over when the input has ended, or null.
	 */
	IReportEntry parseLast() throws IOException;
}
