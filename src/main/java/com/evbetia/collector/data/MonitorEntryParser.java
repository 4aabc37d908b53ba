/*
 * Parses monitor rows the same way as the media parser, but 'i' selects the player info entry and
 * 'u' the player update entry. RowTokenizer yields a row, its first column picks the entry, its
 * second column is a long version, and the entry reads the remaining columns; the result is null
 * when nextRow returns false.
 */
package com.evbetia.collector.data;

import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MonitorEntryParser implements IReportEntryParser
{
	/**
	 * Both entries are shared instances, returned and filled again for every row of their type.
	 */
	IMonitorPlayerInfo playerInfo = ReportEntryFactory.getDefault().createPlayerInfo();
	IMonitorPlayerUpdate playerUpdate = ReportEntryFactory.getDefault().createPlayerUpdate();
	RowTokenizer rowTokenizer = new RowTokenizer();

	@Override
	public IReportEntry parseNext(CharBuffer in) throws IOException {
		IReportEntry result;
		if( rowTokenizer.nextRow(in) ) {
			char typeId = rowTokenizer.nextCharColumn();
			switch(typeId) {
			case 'i' :
				result = playerInfo;
				break;
			case 'u' :
				result = playerUpdate;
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
		// Marks the end of input by passing a null buffer, leaving nextRow to decide whether a
		// last row remains.
		return parseNext(null);
	}

}
