/*
 * Holds the 'h' row that describes a report's source: reporter id, reporter time and the
 * reporter's time zone id. These are written and read as ';'-terminated columns of type, version,
 * id, time and zone. Headers built in code take the JVM's default zone, while parsed ones take the
 * zone from the row. The zone id is turned into a TimeZone on each request, and the offset is
 * computed from it at the reporter time. Equality covers id, time, zone, type and version, and
 * hashing uses the id alone.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class ReportHeader implements IReportHeader, Serializable {
    public static final String PARAM_REPORTER_ID = "rid";
    public static final char REPORT_TYPE_ID_HEADER = 'h';
    public static final long serialVersionUID = 1l;
    public String reporterId;
    /**
     * Boxed so an unset time stays null; the no-argument constructor leaves it null until a row is
     * parsed.
     */
    public Long reporterTime;
    public String reporterTimezone;
    public int timezoneOffset;

    public long originVersion = 1l;

    public ReportHeader() {
    }

    public ReportHeader(long reporterTime,
                        String reporterId) {
        this.reporterId = reporterId;
        this.reporterTime = reporterTime;
        reporterTimezone = TimeZone.getDefault().getID();
    }

    @Override
    public String getReporterId() {
        return reporterId;
    }

    @Override
    public Long getReporterTime() {
        return reporterTime;
    }

    @Override
    public String getReporterTimezoneId() {
        return reporterTimezone;
    }

    /**
     * Adds the zone's DST saving only when it applies at the reporter time. A zone at UTC+1 with
     * 1 hour of DST gives 7200000 ms in summer and 3600000 ms in winter; without a reporter time
     * the raw offset is returned.
     */
    @Override
    public int getReporterTimezoneOffset() {
        return reporterTime != null ? getReporterTimezone().getOffset(reporterTime) : getReporterTimezone().getRawOffset();
    }

    @Override
    public TimeZone getReporterTimezone() {
        // TimeZone.getTimeZone returns GMT for an id it doesn't recognise, so an unknown zone in a
        // row yields offset 0 rather than an error.
        return TimeZone.getTimeZone(reporterTimezone);
    }

    @Override
    public long getReportOriginVersion() {
        return originVersion;
    }

    @Override
    public void writeReportEntry(PrintWriter output) {
        output.print(getReportTypeId());
        output.print(';');

        output.print(getReportVersion());
        output.print(';');

        // A null id or time prints as the text null.
        output.print(getReporterId());
        output.print(';');

        output.print(getReporterTime());
        output.print(';');

        output.print(getReporterTimezoneId());
        output.print(';');

        output.print('\n');
    }

    @Override
    public void parseReportEntry(long version, char rowType, RowTokenizer rowTokenizer)
            throws IOException {
        // Recorded before the checks, so a rejected row still leaves its version here.
        this.originVersion = version;

        if (rowType != REPORT_TYPE_ID_HEADER) {
            throw new IOException(
                    "report type id mismatch, expected " +
                            "'" + REPORT_TYPE_ID_HEADER + "'" +
                            " got " + "'" + rowType + "'");
        }

        // Only rows up to version 1 are accepted.
        if (getReportOriginVersion() > getReportVersion()) {
            throw new IOException("report version can not be greater than instance version");
        }

        // The id and zone are taken as the raw column text, and the time as a long. Columns are
        // read in the order writeReportEntry writes them.
        reporterId = rowTokenizer.nextColumn().toString();
        reporterTime = rowTokenizer.nextLongColumn();
        reporterTimezone = rowTokenizer.nextColumn().toString();
    }

    @Override
    public String toString() {
        StringWriter smsw = new StringWriter();
        smsw.write(this.getClass().getName());
        smsw.write("{");
        writeReportEntry(new PrintWriter(smsw));
        smsw.write("}");

        return smsw.toString().replace('\n', ' ');
    }

    public boolean superEquals(IReportHeader that) {
        // Requires the other header's time to be non-null. originVersion is not compared.
        return (StringUtils.equals(reporterId, that.getReporterId())) &&
                (that.getReporterTime() != null && reporterTime.longValue() == that.getReporterTime().longValue()) &&
                (StringUtils.equals(reporterTimezone, that.getReporterTimezoneId())) &&
                (getReportTypeId() == that.getReportTypeId()) &&
                (getReportVersion() == that.getReportVersion());
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        // The class must match exactly, so a subclass instance never equals a plain header.
        if (null != obj &&
                obj.getClass() == getClass()) {
            res = superEquals((IReportHeader) obj);
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Uses only reporterId, which equals also compares, so equal headers always hash alike.
        return reporterId != null ? reporterId.hashCode() : 0;
    }

    @Override
    public char getReportTypeId() {
        return REPORT_TYPE_ID_HEADER;
    }

    @Override
    public long getReportVersion() {
        return 1l;
    }
}
