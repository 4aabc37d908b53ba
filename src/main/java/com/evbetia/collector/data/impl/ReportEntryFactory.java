package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;

/**
 * Central place where parsers and writers get the concrete entry classes.
 */
public class ReportEntryFactory {
    /**
     * Parsers read this in their constructors. Replacing it before a parser is built changes the
     * entry types that parser fills.
     */
    public static ReportEntryFactory defaultFactory = new ReportEntryFactory();

    public static ReportEntryFactory getDefault() {
        return defaultFactory;
    }

    public IMediaReportEntry createMediaEntry(long reporterTime,
                                              String mediaId,
                                              String mediaName,
                                              String mediaType,
                                              String mediaUrl,
                                              String playerId,
                                              String playerName,
                                              int mediaWidth,
                                              int mediaHeight,
                                              String screenKey,
                                              long mediaDuration,
                                              int mediaStart,
                                              int mediaEnd) {
        return new MediaReportEntry(reporterTime,
                                    mediaId,
                                    mediaName,
                                    mediaType,
                                    mediaUrl,
                                    playerId,
                                    playerName,
                                    mediaWidth,
                                    mediaHeight,
                                    screenKey,
                                    mediaDuration,
                                    mediaStart,
                                    mediaEnd);

    }

    /**
     * Empty entry for a parser to fill; every row it parses overwrites its fields.
     */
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
        return new MediaReportEntryParser();
    }

    public IReportHeader createHeader() {
        return new ReportHeader();
    }

    /**
     * The header is stamped with this machine's default time zone id at the moment of creation.
     */
    public IReportHeader createHeaderEntry(long timestamp,
                                           String reporterId) {
        return new ReportHeader(timestamp, reporterId);
    }

}
