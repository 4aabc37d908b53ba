/*
 * Identifies an event count by screen key and event type, with the hash computed once in init so
 * hashCode is a field read. init can reset a key in place, which EventReportEntry uses to reuse
 * its key when refilled.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntryKey;

import java.io.StringWriter;

import org.apache.commons.lang3.ObjectUtils;

public class EventReportEntryKey implements IEventReportEntryKey {
	public static final long serialVersionUID = 1;
	
	public String screenKey;
	public String eventType;
	public int hashCode;

	public EventReportEntryKey(String screenKey, String eventType) {
		init(screenKey, eventType);
	}
	
	
	@Override
	public String getScreenKey() {
		return screenKey;
	}

	@Override
	public String getEventType() {
		return eventType;
	}

	@Override
	public final void init(String screenKey, String eventType) {
		this.screenKey = screenKey;
		this.eventType = eventType;
		// Recomputed on every init so hashCode and equals follow the current field values.
		hashCode = ObjectUtils.hashCodeMulti(screenKey, eventType);
	}
	
	@Override
	public IEventReportEntryKey cloneKey() {
		return new EventReportEntryKey(screenKey, eventType);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof EventReportEntryKey)) return false;
		EventReportEntryKey key = (EventReportEntryKey)other;
		// Comparing the cached hashes first rejects most differing keys before any string
		// comparison.
		return hashCode == key.hashCode && ObjectUtils.equals(screenKey, key.screenKey) && ObjectUtils.equals(eventType, key.eventType);
	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		sw.write(getClass().getName());
		sw.write("{");
		sw.write("screenKey=" + screenKey); sw.write(";");
		sw.write("eventType=" + eventType); sw.write(";");
		sw.write("hashCode=" + hashCode);
		sw.write("}");
		return sw.toString().replace('\n', ' ');
	}

}
