/*
 * Round-trips report rows between entry objects and text. Entries write themselves through
 * writeReportEntry, and the media report parser or the monitor parser reads the text back. The
 * tests cover plain rows, older row versions, rejected rows, a gzipped stream read row by row
 * through ReportEntryReader, and monitor rows whose values contain the separator and a line break.
 */
package com.evbetia.collector.data;

import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.collector.data.impl.ReportHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Report rows written by the entries are read back by the parsers the collector side uses.
 */
public class ReportEntryParserTest {

	/**
	 * Parses one media report row (header, media or event) into a new entry.
	 */
	public static IReportEntry parse(String line) throws IOException {
		IReportEntryParser parser = ReportEntryFactory.getDefault().createMediaReportParser();
		// The parser reads rows ended by a newline, so one is appended to the given line.
		return parser.parseNext(CharBuffer.wrap(line + '\n'));
	}

	static String write(IReportEntry entry) throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		entry.writeReportEntry(pw);
		pw.flush();
		return sw.toString();
	}

	@Test
	public void writtenRowsParseBackToEqualEntries() throws IOException {
		MediaReportEntry media = new MediaReportEntry(1000L, "scr", "main", "pl", "cr", "med", "w1", 1920, 1080, "f", 5000L, 2L, 1L);
		EventReportEntry event = new EventReportEntry(2000L, "scr", "touch", 3L);
		ReportHeader header = new ReportHeader(3000L, "player1");
		for (IReportEntry entry : new IReportEntry[] { media, event, header }) {
			String row = write(entry);
			// Written rows end with a newline; it is cut here because parse adds it back.
			IReportEntry parsed = parse(row.substring(0, row.length() - 1));
			// The test requires both equality and an identical rewritten row, so no column may be
			// lost or reformatted.
			Assert.assertEquals(row, entry, parsed);
			Assert.assertEquals(row, write(parsed));
		}
		// trim drops the trailing newline the same way, and the click count of 1 given to the
		// constructor must come back.
		Assert.assertEquals(1L, ((IMediaReportEntry) parse(write(media).trim())).getClickCount());
	}

	@Test
	public void olderMediaRowsAndUnknownTypes() throws IOException {
		// version 1: no widget name, flags or click count
		IMediaReportEntry v1 = (IMediaReportEntry) parse("m;1;1000;scr;main;main;cr;med;640;480;7000;4;");
		Assert.assertEquals(1L, v1.getReportOriginVersion());
		// The playlist key comes back as -, while height, duration and count are read from their
		// version 1 positions.
		Assert.assertEquals("-", v1.getKey().getPlaylistKey());
		Assert.assertEquals(480, v1.getKey().getHeight());
		Assert.assertEquals(7000L, v1.getPlayDuration());
		Assert.assertEquals(4L, v1.getPlayCount());
		try {
			// A version newer than the parser supports must fail with IOException rather than
			// parse loosely.
			parse("m;4;1000;scr;");
			Assert.fail("a newer row version must be rejected");
		} catch (IOException expected) {
		}
		try {
			parse("x;1;");
			Assert.fail("an unknown row type must be rejected");
		} catch (IOException expected) {
		}
	}

	@Test
	public void gzippedReportReadsRowByRow() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the writer finishes the gzip stream; reading the bytes before the close would
		// see an incomplete stream.
		try (PrintWriter pw = new PrintWriter(new GZIPOutputStream(bytes))) {
			new ReportHeader(1L, "player1").writeReportEntry(pw);
			for (int i = 0; i < 3000; i++) {
				// Each row's report time is its index i, which the loop below checks to prove the
				// order.
				new MediaReportEntry(i, "scr" + i, "main", "pl", "cr", null, 10L, 1L).writeReportEntry(pw);
			}
		}
		ReportEntryReader reader = new ReportEntryReader(new ByteArrayInputStream(bytes.toByteArray()),
				ReportEntryFactory.getDefault().createMediaReportParser());
		// The reader is given the compressed bytes, so it must undo gzip itself; the header comes
		// first.
		Assert.assertTrue(reader.readEntry() instanceof IReportHeader);
		for (int i = 0; i < 3000; i++) {
			IMediaReportEntry entry = (IMediaReportEntry) reader.readEntry();
			Assert.assertEquals("scr" + i, entry.getKey().getScreenKey());
			Assert.assertEquals(i, entry.getReportTime());
		}
		// null marks the end of the stream.
		Assert.assertNull(reader.readEntry());
	}

	@Test
	public void monitorInfoRoundTrip() throws IOException {
		// The state value holds the separator ; and a trailing newline, and it must survive being
		// written and read back intact.
		MonitorPlayerInfo info = new MonitorPlayerInfo("p1", "Lobby", "scr", "dev", "Android", "14", "5.1", "brand", "type",
				"10.0.0.2", "{\"state\":\"playing;ok\"}\n", "{\"list\":[]}");
		String row = write(info);
		ReportEntryReader reader = new ReportEntryReader(new ByteArrayInputStream(row.getBytes(StandardCharsets.UTF_8)),
				false, new MonitorEntryParser());
		IMonitorPlayerInfo parsed = (IMonitorPlayerInfo) reader.readEntry();
		Assert.assertEquals(info, parsed);
		Assert.assertEquals("{\"state\":\"playing;ok\"}\n", parsed.getPlayerState());
		// nonUpdateEquals must also hold between an entry and its parsed copy.
		Assert.assertTrue(info.nonUpdateEquals(parsed));
	}

	@Test
	public void olderMonitorRowsAfterNewerOnesKeepNoStaleColumnsAndCanBeWritten() throws IOException {
		// One parser reads all three rows, so values from an earlier row must not leak into a
		// later one.
		MonitorEntryParser parser = new MonitorEntryParser();
		IMonitorPlayerInfo v3 = (IMonitorPlayerInfo) parser.parseNext(
				CharBuffer.wrap("i;3;p1;Lobby;scr;10.0.0.2;;dev;Android;14;5.1;brand;type;extra;\n"));
		Assert.assertEquals("extra", v3.getCustomExtraInfo());
		IMonitorPlayerInfo v2 = (IMonitorPlayerInfo) parser.parseNext(
				CharBuffer.wrap("i;2;p2;Hall;scr;10.0.0.3;;dev;Android;14;5.1;brand;type;\n"));
		Assert.assertEquals("p2", v2.getPlayerId());
		// The v3 row had an extra column; the v2 row must not inherit it.
		Assert.assertNull(v2.getCustomExtraInfo());
		// a version 1 update has no state column
		IReportEntry update = parser.parseNext(CharBuffer.wrap("u;1;p1;Lobby;scr;10.0.0.2;\n"));
		Assert.assertNull(((IMonitorPlayerUpdate) update).getPlayerState());
		// Writing upgrades the row to version 2 with an empty state column.
		Assert.assertEquals("u;2;p1;Lobby;scr;10.0.0.2;;\n", write(update));
	}
}
