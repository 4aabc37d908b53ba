package com.evbetia.collector.client;

import com.google.common.io.Closer;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.ReportEntryParserTest;
import com.evbetia.collector.data.impl.ReportEntryFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Drives ReportCollectorClient against a mocked HTTP connection and checks that every media record
 * written to disk arrives, gunzipped and parsed, in the upload bodies.
 */
public class ReportCollectorClientIntegrationTest {
	ReportCollectorClient client;
	ReportCollectorClient.ConnectionFactory connectionFactoryMock;
	HttpURLConnection connectionMock;

	@Before
	public void setUp() throws IOException {
		connectionMock = Mockito.mock(HttpURLConnection.class);
		connectionFactoryMock = Mockito.mock(ReportCollectorClient.ConnectionFactory.class);

		// Every URL opens the same mock connection, so all uploads share the stubs set up in the
		// test.
		Mockito.when(connectionFactoryMock.openConnection(Matchers.anyString())).thenReturn(connectionMock);

		client = new ReportCollectorClient("reporter1");
		client.connectionFactory = connectionFactoryMock;
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void uploadMediaPlayReports() throws Exception {
		Map<IMediaReportEntryKey, TestRecord> expected = new HashMap(100);
		Map<IMediaReportEntryKey, TestRecord> actual = new HashMap(100);

		client = Mockito.spy(client);

		File testDir = prepareTestFiles(expected);
		final LinkedList<BufferedReader> sentData = new LinkedList<BufferedReader>();

		try {
			Mockito.when(connectionMock.getInputStream()).thenReturn(new ByteArrayInputStream(new byte[0]));
			// Each getOutputStream call gets a fresh in-memory stream, and on close its bytes are
			// gunzipped and queued in sentData. A body longer than UPLOAD_SIZE_LIMIT bytes makes
			// write throw ArrayIndexOutOfBoundsException.
			Mockito.when(connectionMock.getOutputStream()).thenAnswer(new Answer<OutputStream>() {
				@Override
				public OutputStream answer(InvocationOnMock invocation) throws Throwable {
					return new OutputStream() {
						byte[] data = new byte[ReportCollectorClient.UPLOAD_SIZE_LIMIT];
						int dataLen = 0;

						@Override
						public void write(int b) throws IOException {
							data[dataLen] = (byte)b;
							++dataLen;
						}

						@Override
						public void close() throws IOException {
							BufferedReader in = new BufferedReader(
								new InputStreamReader(
									new GZIPInputStream(
										new ByteArrayInputStream(data, 0, dataLen ))));

							sentData.add(in);

							data = new byte[ReportCollectorClient.UPLOAD_SIZE_LIMIT];
						}
					};
				}
			});
			Mockito.when(connectionMock.getResponseCode()).thenReturn(HttpURLConnection.HTTP_OK);

			Iterator<File> files = FileUtils.iterateFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false);

			client.uploadMediaReportData("http://localhost:3333", files);
		}
		finally {
			// The directory is removed even when the upload throws.
			FileUtils.deleteDirectory(testDir);
		}

		Assert.assertTrue(!sentData.isEmpty());
		Assert.assertTrue(sentData.getFirst().ready());

		while( !sentData.isEmpty() ) {
			BufferedReader in = sentData.pop();
			// One char is read to detect end of stream, then reset so readLine still sees the
			// whole line. mark(1) covers exactly that one char of lookahead.
			in.mark(1);
			while( in.read() != -1 ) {
				in.reset();
				final String line = in.readLine();
				IReportEntry entry = ReportEntryParserTest.parse(line);
				if( entry instanceof IMediaReportEntry ) {
					IMediaReportEntry mediaEntry = (IMediaReportEntry)entry;
					actual.put(mediaEntry.getKey(), new TestRecord(mediaEntry, line));
				}
				else if( entry instanceof IReportHeader ) {
					// Header rows must carry the reporter id given to the client in setUp.
					Assert.assertEquals("reporter1", ((IReportHeader)entry).getReporterId());
				}
				else
					Assert.fail("uknown entry type " + entry);

				in.mark(1);
			}
		}

		Assert.assertEquals(expected.size(), actual.size());

		for(Map.Entry<IMediaReportEntryKey, TestRecord> expectedRecordEntry : expected.entrySet()) {
			TestRecord actualRecord = actual.get(expectedRecordEntry.getKey());
			TestRecord expectedRecord = expectedRecordEntry.getValue();

			Assert.assertNotNull(actualRecord);
			Assert.assertEquals(expectedRecordEntry.getKey(), expectedRecord.getEntry().getKey());
			Assert.assertEquals(
					expectedRecordEntry.getKey().getScreenKey(),
					expectedRecord.getEntry().getKey().getScreenKey());
			Assert.assertEquals(expectedRecordEntry.getKey(), actualRecord.getEntry().getKey());

			Assert.assertTrue(expectedRecord.getEntry().equals( actualRecord.getEntry() ));
			// readLine drops the line terminator, so '\n' is added back to match the text written
			// by writeReportEntry.
			Assert.assertEquals(expectedRecord.getOutLine(), actualRecord.getOutLine() + '\n');
		}
	}

	/**
	 * Writes 10 .mpr files of 10 media records each into a new randomly named directory and puts
	 * all 100 expected records into createdOut. The caller must delete the directory.
	 */
	public static File prepareTestFiles(Map<IMediaReportEntryKey, TestRecord> createdOut) throws IOException {
		Closer closer = Closer.create();
		File testDir = new File("build/.tmp/test" + (Math.random()));
		try {
			testDir.mkdirs();

			for(int fileIndex = 0; fileIndex < 10; ++fileIndex) {
				File testFile = new File(testDir, "test" + fileIndex + ".mpr");
				final PrintWriter w = new PrintWriter(testFile);
				closer.register(w);

				IMediaReportEntry entry = ReportEntryFactory.getDefault().createMediaEntry();
				for(int recordIndex = 0; recordIndex < 10; ++recordIndex ) {
					// One entry object is reused for every record while its keys stay in
					// createdOut, so the key is unshared before each init.
					entry.unshareKey();

					// Screen names join file and record index, so each record gets its own. For
					// example, file 3 record 7 gives "test0Screen37" with numbers 700, 207, 27 and
					// 17.
					entry.init(-1L, "test0Screen" + fileIndex + recordIndex, "testmainPl", "testPl", "testCk", "testMediaK", recordIndex * 100, recordIndex + 200, recordIndex + 20, recordIndex + 10);
					entry.writeReportEntry(w);

					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					entry.writeReportEntry(pw);
					pw.close();

					String expectedLine = sw.toString();
					// A clone is stored because the next init overwrites this entry.
					TestRecord testRec = new TestRecord(entry.cloneEntry(), expectedLine);
					createdOut.put(entry.getKey(), testRec);
				}
				w.close();
			}

			return testDir;
		} catch(Throwable t) {
			// Closer.rethrow always throws, so this return is there only for the compiler.
			closer.rethrow(t);
			return testDir;
		}
		finally {
			closer.close();
		}
	}

	private static class TestRecord {
		private IMediaReportEntry _entry;
		String _outLine;

		public TestRecord(IMediaReportEntry entry, String outLine) {
			setLine(entry, outLine);
		}

		public void setLine(IMediaReportEntry entry, String line) {
			_entry = entry;
			_outLine = line;
		}

		public IMediaReportEntry getEntry() {
			return _entry;
		}

		public String getOutLine() {
			return _outLine;
		}
	}

}
