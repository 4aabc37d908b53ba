/*
 * Counts occurrences of one event type on one screen and serialises them as a semicolon-separated
 * row. Entries with equal keys are merged by add, which sums counts and keeps the latest time.
 * writeReportEntry emits the type id and format version before the data columns, and
 * parseReportEntry expects the caller to have read those two and reads the rest. The init
 * overloads let one instance be refilled row after row, reusing its key object.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IEventReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.ObjectUtils;

public class EventReportEntry implements IEventReportEntry {
	public static final long serialVersionUID = 1;
	public final static char REPORT_TYPE_ID_EVENT = 'e';
	/**
	 * Format version the data came from; starts at the current version and is replaced by the
	 * row's version in parseReportEntry.
	 */
	public long originVersion = getReportVersion();
	
	public EventReportEntryKey key;
	public long count;
	public long reportTime;
	
	public EventReportEntry() {}
	
	public EventReportEntry(long reportTime, String screenKey, String eventType, long count) {
		this(new EventReportEntryKey(screenKey, eventType), count, reportTime);
	}
	
	public EventReportEntry(EventReportEntryKey key, long count, long reportTime) {
		this.key = key;
		this.count = count;
		this.reportTime = reportTime;
	}
	
	public void init(long reportTime, EventReportEntryKey key, long count) {
		this.reportTime = reportTime;
		this.key = key;
		this.count = count;
	}
	
	public void init(long reportTime, String screenKey, String eventType, long count) {
		// reuse the existing key instance when there is one
		if (key == null) {
			key = new EventReportEntryKey(screenKey, eventType);
		} else {
			key.init(screenKey, eventType);
		}
		init(reportTime, key, count);
	}
	
	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}

	@Override
	public IEventReportEntryKey getKey() {
		return key;
	}
	
	@Override
	public long getCount() {
		return count;
	}
	
	@Override
	public long getReportTime() {
		return reportTime;
	}

	/**
	 * Merges an entry for the same screen and event type, e.g. counts 3 and 4 at times 100 and 250
	 * give count 7 at time 250. A differing key throws before any field changes.
	 */
	@Override
	public void add(IEventReportEntry entry) {
		if (!entry.getKey().equals(key)) {
			throw new IllegalArgumentException("entry key doesn't match");
		}
		count += entry.getCount();
		reportTime = Math.max(reportTime, entry.getReportTime());
	}

	/**
	 * One row is type id, format version, report time, screen key, event type and count, each
	 * followed by ';', then a newline.
	 */
	@Override
	public void writeReportEntry(PrintWriter pw) {
		pw.print(getReportTypeId()); pw.print(';');
		pw.print(getReportVersion()); pw.print(';');
		pw.print(reportTime); pw.print(';');
		pw.print(key.getScreenKey()); pw.print(';');
		pw.print(key.getEventType()); pw.print(';');
		pw.print(count); pw.print(';');
		pw.print('\n');
	}
	
	/**
	 * The type id and version are passed in already read; the remaining columns are read in the
	 * order writeReportEntry prints them.
	 */
	@Override
	public void parseReportEntry(long entryVersion, char typeId, RowTokenizer rowTokens)
	throws IOException {
		originVersion = entryVersion;
		if (typeId != getReportTypeId()) {
			throw new IllegalArgumentException("report type id mismatch, expected '" + getReportTypeId() + "', got '" + typeId + "'");
		}
		if (entryVersion > getReportVersion()) {
			throw new IllegalArgumentException("report version is greater than parsing version instance"); 
		}
		init(rowTokens.nextLongColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextLongColumn());
	}
	
	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}
	
	/**
	 * Equality also needs matching time, count and origin version, while hashCode uses the key
	 * alone, so equal entries share a hash.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof EventReportEntry)) return false;
		EventReportEntry entry = (EventReportEntry)other;
		return ObjectUtils.equals(key, entry.key) && reportTime == entry.reportTime && count == entry.count &&
				getReportTypeId() == entry.getReportTypeId() && getReportOriginVersion() == entry.getReportOriginVersion();
	}
	
	/**
	 * The copy holds this entry's key object rather than a copy of it.
	 */
	public IEventReportEntry cloneEntry() {
		return new EventReportEntry(key, count, reportTime);
	}

	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_EVENT;
	}


	@Override
	public long getReportVersion() {
		return 1;
	}

}
