/*
 * Declares the screen key and event type pair that identifies an event count.
 */
package com.evbetia.collector.data;

public interface IEventReportEntryKey {
	void init(String screenKey, String eventType);
	String getScreenKey();
	String getEventType();
	IEventReportEntryKey cloneKey();
}
