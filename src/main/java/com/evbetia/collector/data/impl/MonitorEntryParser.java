/*
 * Turns text rows of a player-monitoring report into entries, one row per parseNext call. The
 * first column's type character picks the info object for 'i' or the update object for 'u', the
 * second column gives the version, and the chosen object reads the rest of the row from the shared
 * RowTokenizer. Both objects come once from the default ReportEntryFactory and are refilled for
 * every row of their type, so a returned entry must be used or copied before the next call.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MonitorEntryParser implements IReportEntryParser {

    public IMonitorPlayerInfo playerInfo;
    public IMonitorPlayerUpdate playerUpdate;

    public RowTokenizer rowTokenizer;

    public MonitorEntryParser() {
        this.playerInfo = ReportEntryFactory.getDefault().createPlayerInfo();
        this.playerUpdate = ReportEntryFactory.getDefault().createPlayerUpdate();
        rowTokenizer = new RowTokenizer();
    }

    @Override
    public IReportEntry parseNext(CharBuffer buffer) throws IOException {
        if (rowTokenizer.nextRow(buffer)) {
            IReportEntry rowParser = null;
            // Any other type character stops parsing with an IOException that shows the character
            // and its hex code.
            char rowTypeId = rowTokenizer.nextCharColumn();
            switch (rowTypeId) {
                case MonitorPlayerInfo.REPORT_TYPE_ID_MONITOR_INFO:
                    rowParser = playerInfo;
                    break;
                case MonitorPlayerUpdate.REPORT_TYPE_ID_MONITOR_UPDATE:
                    rowParser = playerUpdate;
                    break;
                default:
                    throw new IOException("unknown report row type '" + rowTypeId + "' (0x"
                                                  + Integer.toHexString(rowTypeId) + ")");
            }

            long version;
            try {
                // Any failure reading the version column is rethrown as an IOException carrying
                // the cause.
                version = rowTokenizer.nextLongColumn();
            } catch (Exception err) {
                throw new IOException("can't parse report entry version", err);
            }

            rowParser.parseReportEntry(version, rowTypeId, rowTokenizer);
            return rowParser;

        } else {
            // No complete row could be taken from this buffer.
            return null;
        }
    }

    @Override
    public IReportEntry parseLast() throws IOException {
        // A null buffer is handed to the tokenizer; ReportEntryReader uses this at end of stream
        // for a final row.
        return parseNext(null);
    }
}
