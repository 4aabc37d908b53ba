/*
 * Turns text rows of a media report into entries, one row per parseNext call. Each row starts with
 * a one-character type column and a numeric version column. The type picks one of three entry
 * objects, made once from the default ReportEntryFactory, and that object reads the rest of the
 * row from the shared RowTokenizer. The same three objects are reused for every row, so an entry
 * returned by one call is overwritten by the next row of its type and must be used or copied
 * before then.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.nio.CharBuffer;

public class MediaReportEntryParser implements IReportEntryParser {

    public IReportHeader header;
    public IMediaReportEntry mediaEntry;
    public IEventReportEntry eventEntry;

    public RowTokenizer rowTokenizer;

    public MediaReportEntryParser() {
        this.header = ReportEntryFactory.getDefault().createHeader();
        this.mediaEntry = ReportEntryFactory.getDefault().createMediaEntry();
        this.eventEntry = ReportEntryFactory.getDefault().createEventEntry();
        rowTokenizer = new RowTokenizer();
    }

    @Override
    public IReportEntry parseNext(CharBuffer buffer) throws IOException {
        if (rowTokenizer.nextRow(buffer)) {
            IReportEntry rowParser = null;
            // Any type character other than the header, media or event id ends parsing with an
            // IOException showing the character and its hex code, e.g. 'x' reported as 0x78.
            char rowTypeId = rowTokenizer.nextCharColumn();
            switch (rowTypeId) {
                case ReportHeader.REPORT_TYPE_ID_HEADER:
                    rowParser = header;
                    break;
                case MediaReportEntry.REPORT_TYPE_ID_MEDIA:
                    rowParser = mediaEntry;
                    break;
                case EventReportEntry.REPORT_TYPE_ID_EVENT:
                    rowParser = eventEntry;
                    break;
                default:
                    throw new IOException("unknown report row type '" + rowTypeId + "' (0x"
                                                  + Integer.toHexString(rowTypeId) + ")");
            }

            long version;
            try {
                // Any failure while reading the version column, not only an IOException, is
                // rethrown as an IOException with the cause attached.
                version = rowTokenizer.nextLongColumn();
            } catch (Exception err) {
                throw new IOException("can't parse report entry version", err);
            }

            // The entry checks the type and version itself and fills its fields from the remaining
            // columns of the same row.
            rowParser.parseReportEntry(version, rowTypeId, rowTokenizer);
            return rowParser;

        } else {
            // Null means the tokenizer yielded no complete row from this buffer.
            return null;
        }
    }

    @Override
    public IReportEntry parseLast() throws IOException {
        // Passes a null buffer to the tokenizer; ReportEntryReader calls this once its input is
        // exhausted, to obtain any last row.
        return parseNext(null);
    }
}
