/*
 * Turns one text row at a time from a CharBuffer into a report entry. The first column's character
 * picks a header row ('h') or a media row ('m'), the second column is a long version, and the
 * chosen entry reads the rest of the row itself.
 */
package com.evbetia.collector.data;

import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MediaReportEntryParser implements IReportEntryParser {
	/**
	 * Each row type has one instance, created once and filled again for every matching row, so
	 * callers get the same object back each time.
	 */
	IReportHeader header = ReportEntryFactory.getDefault().createHeader();
	IMediaReportEntry mediaEntry = ReportEntryFactory.getDefault().createMediaEntry();
	RowTokenizer rowTokenizer = new RowTokenizer();

	@Override
	public IReportEntry parseNext(CharBuffer in) throws IOException {
		IReportEntry result;
		if( rowTokenizer.nextRow(in) ) {
			char typeId = rowTokenizer.nextCharColumn();
			switch(typeId) {
			case 'h' :
				result = header;
				break;
			case 'm' :
				result = mediaEntry;
				break;
			default:
				throw new IOException("unknown report row type '" + typeId + "' (0x" + Integer.toHexString(typeId) + ")");
			}
			long version;
			try {
				version = rowTokenizer.nextLongColumn();
			} catch( Exception ex ) {
				throw new IOException("can't parse report entry version", ex);
			}
			result.parseReportEntry(version, typeId, rowTokenizer);
		}
		else
			result = null;

		return result;
	}

	@Override
	public IReportEntry parseLast() throws IOException {
		return parseNext(null);
	}
}
