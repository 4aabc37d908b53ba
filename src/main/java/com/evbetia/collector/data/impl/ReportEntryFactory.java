/*
 * Central source for report headers, media, event and monitor entries, and the media report
 * parser. Each create method builds a new instance on every call. The no-argument ones give empty
 * objects that parsers fill from rows, and the ones with arguments give entries built in code for
 * writing. getDefault hands out the shared instance kept in the public static defaultFactory
 * field. Parser constructors read that field, so whatever it holds when a parser is built decides
 * which entry objects the parser reuses.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;

public class ReportEntryFactory {
    /**
     * Public and mutable: assigning another factory, such as a subclass, changes what getDefault
     * returns to later callers, while parsers already built keep the entries they got.
     */
    public static ReportEntryFactory defaultFactory = new ReportEntryFactory();

    public static ReportEntryFactory getDefault() {
        return defaultFactory;
    }

    public IMediaReportEntry createMediaEntry(long reportTime,
                                              String screenKey,
                                              String mainPlaylistKey,
                                              String playlistKey,
                                              String creativeKey,
                                              String mediaKey,
                                              String widgetName,
                                              int width,
                                              int height,
                                              String flags,
                                              long playDuration,
                                              int playCount,
                                              int clickCount) {
        // Wraps the arguments in a media entry ready to be written.
        return new MediaReportEntry(reportTime,
                                    screenKey,
                                    mainPlaylistKey,
                                    playlistKey,
                                    creativeKey,
                                    mediaKey,
                                    widgetName,
                                    width,
                                    height,
                                    flags,
                                    playDuration,
                                    playCount,
                                    clickCount);

    }

    public IMediaReportEntry createMediaEntry() {
        return new MediaReportEntry();
    }

    public IEventReportEntry createEventEntry() {
        return new EventReportEntry();
    }

    public IMonitorPlayerInfo createPlayerInfo() {
        return new MonitorPlayerInfo();
    }

    public IMonitorPlayerUpdate createPlayerUpdate() {
        return new MonitorPlayerUpdate();
    }

    public IReportEntryParser createMediaReportParser() {
        // Each call gets its own parser with its own reusable entry objects and tokenizer, so
        // separate readers don't overwrite each other's entries.
        return new MediaReportEntryParser();
    }

    public IReportHeader createHeader() {
        return new ReportHeader();
    }

    public IReportHeader createHeaderEntry(long timestamp,
                                           String reporterId) {
        // The header records the JVM's default time zone id at construction, alongside the given
        // time and reporter id.
        return new ReportHeader(timestamp, reporterId);
    }

}
