/*
 * Declares an event count keyed by screen and event type that can merge with same-key entries and
 * write itself as a report row.
 */
package com.evbetia.collector.data;

import java.io.PrintWriter;

public interface IEventReportEntry extends IAggregatableReportEntry<IEventReportEntry> {
	IEventReportEntryKey getKey();
	long getCount();
	long getReportTime();
	void init(long reportTime, String screenKey, String eventType, long count);
	void add(IEventReportEntry entry);
	void writeReportEntry(PrintWriter pw);
}
