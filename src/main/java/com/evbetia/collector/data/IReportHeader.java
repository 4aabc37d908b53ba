/*
 * Declares a report header giving the reporter's id, time and time zone.
 */
package com.evbetia.collector.data;

import java.util.TimeZone;

public interface IReportHeader extends IReportEntry {
	String getReporterId();
	TimeZone getReporterTimezone();
	Long getReporterTime();

	String getReporterTimezoneId();
	int getReporterTimezoneOffset();
}
