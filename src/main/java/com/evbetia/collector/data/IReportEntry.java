package com.evbetia.collector.data;

import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * One row of a report file: a type id, a version, then the columns of the entry.
 */
public interface IReportEntry {
	char getReportTypeId();
	/**
	 * The version rows are written with, and the highest version this class can parse.
	 */
	long getReportVersion();
	/**
	 * The version of the row this entry was parsed from.
	 */
	long getReportOriginVersion();
	/**
	 * Reads the columns after the type id and version, which the caller has already read.
	 */
	void parseReportEntry(long version, char typeId, RowTokenizer rowTokenizer) throws IOException;
	void writeReportEntry(PrintWriter pw) throws IOException;
}
