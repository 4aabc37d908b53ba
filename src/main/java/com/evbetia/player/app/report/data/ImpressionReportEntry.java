/*
 * Holds one impression record and converts it to and from a semicolon-separated text row. The full
 * constructor fills the fields for writing. The no-argument constructor followed by a
 * parseReportEntry call fills them from a RowTokenizer instead. writeReportEntry emits columns in
 * the same order the versioned parser reads them, so the two must change together. Written rows
 * always carry the current version, and parsing accepts rows of that version or older, filling
 * columns missing from older rows with defaults.
 */
package com.evbetia.player.app.report.data;

import com.evbetia.collector.data.IReportEntry;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class ImpressionReportEntry implements Serializable, IReportEntry, Cloneable {

    public static final char REPORT_TYPE_ID_IMPRESSION = 'i';
    public static final long serialVersionUID = 5L;
    /**
     * Version of the row this instance was parsed from. It stays at the current version for
     * entries built in memory, and is overwritten at the start of every versioned parse, even one
     * that then throws.
     */
    long originVersion = serialVersionUID;
    private String playerId;
    private String screenKey;
    private String playlistKey;
    private String creativeKey;
    private String mediaKey;
    private String mediaType;
    private String impressionKey;
    private String widgetName;
    private int timezoneOffsetSec;
    private long playEndUtc;
    private long playDurationMs;
    private long count;
    private long clickCount;
    private String metadata;

    public ImpressionReportEntry() {
    }

    public ImpressionReportEntry(String playerId, String screenKey, String playlistKey, String creativeKey,
                                 String mediaKey, String mediaType, String impressionKey, String widgetName,
                                 int timezoneOffsetSec, long playEndUtc, long playDurationMs, long count,
                                 long clickCount, String metadata) {
        this.playerId = playerId;
        this.screenKey = screenKey;
        this.playlistKey = playlistKey;
        this.creativeKey = creativeKey;
        // Only these four columns are turned from null into empty strings; the other string
        // arguments are stored as given.
        this.mediaKey = safeString(mediaKey);
        this.mediaType = safeString(mediaType);
        this.impressionKey = safeString(impressionKey);
        this.widgetName = safeString(widgetName);
        this.timezoneOffsetSec = timezoneOffsetSec;
        this.playEndUtc = playEndUtc;
        this.playDurationMs = playDurationMs;
        this.count = count;
        this.clickCount = clickCount;
        this.metadata = metadata;
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    @Override
    public long getReportOriginVersion() {
        return originVersion;
    }

    public long getPlayEndUtc() {
        return playEndUtc;
    }

    @Override
    public void writeReportEntry(PrintWriter pw) throws IOException {
        // Row layout is type id, version, then the fields, each column followed by ';' including
        // the last, then a newline. Widget name comes before impression key here, matching the
        // read order in the parser.
        pw.print(getReportTypeId());
        pw.print(';');
        pw.print(getReportVersion());
        pw.print(';');
        pw.print(playerId);
        pw.print(';');
        pw.print(screenKey);
        pw.print(';');
        pw.print(playlistKey);
        pw.print(';');
        pw.print(creativeKey);
        pw.print(';');
        pw.print(mediaKey);
        pw.print(';');
        pw.print(mediaType);
        pw.print(';');
        // Only the widget name and impression key are escaped, so a ';' inside them cannot split
        // the row; for example "a;b" is written as "a.,b".
        pw.print(escapeColumn(widgetName));
        pw.print(';');
        pw.print(escapeColumn(impressionKey));
        pw.print(';');
        pw.print(timezoneOffsetSec);
        pw.print(';');
        pw.print(playEndUtc);
        pw.print(';');
        pw.print(playDurationMs);
        pw.print(';');
        pw.print(count);
        pw.print(';');
        pw.print(clickCount);
        pw.print(';');
        pw.print(metadata);
        pw.print(';');
        pw.print('\n');
    }

    private final static String semicolonEscape = ".,";

    private String escapeColumn(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(";", semicolonEscape);
    }

    /**
     * Reverses escapeColumn by turning ".," back into ';', so "a.,b" reads as "a;b"; null gives an
     * empty string.
     */
    private String unescapeColumn(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(semicolonEscape, ";");
    }

    /**
     * Reads a full row from its first column: the type char and the version column are consumed
     * here, then the versioned parser reads the rest.
     */
    public void parseReportEntry(RowTokenizer rt) throws IOException {
        char reportTypeId = rt.nextCharColumn();
        parseReportEntry(rt.nextLongColumn(), reportTypeId, rt);
    }

    @Override
    public void parseReportEntry(long reportVersion, char reportTypeId, RowTokenizer rt) throws IOException {
        originVersion = reportVersion;
        // Rows from a newer writer are rejected because their column layout is unknown; when both
        // checks fail, the type mismatch is the one reported.
        if (reportTypeId != REPORT_TYPE_ID_IMPRESSION || reportVersion > serialVersionUID) {
            if (reportTypeId != REPORT_TYPE_ID_IMPRESSION) {
                throw new IOException("report type id mismatch, expected " + REPORT_TYPE_ID_IMPRESSION +
                        " got '" + reportTypeId + '\'');
            }
            throw new IOException("report version mismatch, " + reportVersion + " can not be greater than " +
                    "parsing instance version " + serialVersionUID);
        }
        playerId = rt.nextStringColumn();
        screenKey = rt.nextStringColumn();
        playlistKey = rt.nextStringColumn();
        creativeKey = rt.nextStringColumn();
        mediaKey = rt.nextStringColumn();
        // Version 5 added the media type column. For an older row no column is consumed and the
        // field becomes empty, which keeps the later columns aligned.
        mediaType = reportVersion >= 5 ? rt.nextStringColumn() : "";
        widgetName = unescapeColumn(rt.nextStringColumn());
        impressionKey = unescapeColumn(rt.nextStringColumn());
        // Timezone offset and count exist only from version 4; older rows get -1 in both and the
        // tokenizer is not advanced for them.
        timezoneOffsetSec = reportVersion >= 4 ? rt.nextIntColumn() : -1;
        playEndUtc = rt.nextLongColumn();
        playDurationMs = rt.nextLongColumn();
        count = reportVersion >= 4 ? rt.nextLongColumn() : -1;
        clickCount = rt.nextLongColumn();
        metadata = rt.nextStringColumn();
    }

    @Override
    public char getReportTypeId() {
        return REPORT_TYPE_ID_IMPRESSION;
    }

    @Override
    public long getReportVersion() {
        // Writers always stamp this current version, which is also the highest version the parser
        // accepts.
        return serialVersionUID;
    }

}
