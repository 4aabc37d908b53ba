/*
 * Integration tests that run ReportCollectorClient against a BackendStandIn server rooted in a
 * temporary folder. prepareTestFiles writes ten .mpr files and records how each media line should
 * look. One test uploads the files and compares every parsed line of the upload bodies with those
 * records. The other first uploads to a stopped server, to check that the files survive a failure
 * and are sent in one request on a later run.
 */
package com.evbetia.collector.client;

import com.google.common.io.Closer;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.ReportEntryParserTest;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.stubs.BackendStandIn;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives ReportCollectorClient against the backend stand-in on a loopback port and checks that
 * every media record written to disk arrives, gunzipped and parsed, in the upload bodies.
 */
public class ReportCollectorClientIntegrationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ReportCollectorClient client;
	BackendStandIn collector;

	@Before
	public void setUp() throws IOException {
		// Each test gets a fresh server whose content lives in its own temporary folder, and a
		// client that reports as "reporter1".
		collector = new BackendStandIn(tmp.newFolder("content").toPath());
		client = new ReportCollectorClient("reporter1");
	}

	@After
	public void tearDown() {
		collector.stop();
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void uploadMediaPlayReports() throws Exception {
		// Both maps are keyed by media entry key; the screen strings built in prepareTestFiles
		// make all 100 keys distinct.
		Map<IMediaReportEntryKey, TestRecord> expected = new HashMap(100);
		Map<IMediaReportEntryKey, TestRecord> actual = new HashMap(100);

		File testDir = prepareTestFiles(tmp.newFolder("reports"), expected);

		// The false argument limits the search to testDir itself, not its subfolders.
		Iterator<File> files = FileUtils.iterateFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false);
		client.uploadMediaReportData(collector.url(), files);

		// Uploaded files are deleted.
		Assert.assertEquals(0, FileUtils.listFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false).size());

		List<BackendStandIn.Request> sentData = collector.requests();
		Assert.assertFalse(sentData.isEmpty());

		for (BackendStandIn.Request request : sentData) {
			Assert.assertEquals("PUT", request.method);
			Assert.assertEquals("/" + ReportCollectorClient.REPORT_SUBMIT_MEDIA_URI, request.path);
			// The query must start with the gzip format flag and the client id given in setUp; the
			// value after tk= is not checked.
			Assert.assertTrue(request.query, request.query.startsWith("fmt=gzip&rid=reporter1&tk="));
			BufferedReader in = new BufferedReader(
				new InputStreamReader(
					new GZIPInputStream(
						new ByteArrayInputStream(request.body))));
			String line;
			while ((line = in.readLine()) != null) {
				IReportEntry entry = ReportEntryParserTest.parse(line);
				if( entry instanceof IMediaReportEntry ) {
					IMediaReportEntry mediaEntry = (IMediaReportEntry)entry;
					actual.put(mediaEntry.getKey(), new TestRecord(mediaEntry, line));
				}
				else if( entry instanceof IReportHeader ) {
					// Header rows carry no media key, so only their reporter id is checked.
					Assert.assertEquals("reporter1", ((IReportHeader)entry).getReporterId());
				}
				else
					Assert.fail("uknown entry type " + entry);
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

			// After comparing whole entries with equals, the exact text is compared: readLine
			// strips the terminator, so one '\n' is appended to match the newline-ended text that
			// writeReportEntry produced.
			Assert.assertTrue(expectedRecord.getEntry().equals( actualRecord.getEntry() ));
			Assert.assertEquals(expectedRecord.getOutLine(), actualRecord.getOutLine() + '\n');
		}
	}

	@Test
	public void failedUploadKeepsFilesForTheNextRun() throws Exception {
		File testDir = prepareTestFiles(tmp.newFolder("reports"), new HashMap<IMediaReportEntryKey, TestRecord>());
		String url = collector.url();
		collector.stop();

		try {
			client.uploadMediaReportData(url, FileUtils.iterateFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false));
			Assert.fail("upload to a stopped collector must fail");
		} catch (IOException expected) {
			// connection refused
		}
		// The failed upload must leave all 10 written files in place for the retry below.
		Assert.assertEquals(10, FileUtils.listFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false).size());

		collector = new BackendStandIn(tmp.getRoot().toPath());
		client.uploadMediaReportData(collector.url(), FileUtils.iterateFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false));
		Assert.assertEquals(0, FileUtils.listFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false).size());
		// On the successful run all 10 files go out in a single request.
		Assert.assertEquals(1, collector.requests().size());
	}

	/**
	 * Writes 10 .mpr files of 10 media records each into testDir and puts all 100 expected records
	 * into createdOut.
	 */
	public static File prepareTestFiles(File testDir, Map<IMediaReportEntryKey, TestRecord> createdOut) throws IOException {
		// Closer registers each file writer so it is closed even if writing throws partway
		// through.
		Closer closer = Closer.create();
		try {

			for(int fileIndex = 0; fileIndex < 10; ++fileIndex) {
				File testFile = new File(testDir, "test" + fileIndex + ".mpr");
				final PrintWriter w = new PrintWriter(testFile);
				closer.register(w);

				IMediaReportEntry entry = ReportEntryFactory.getDefault().createMediaEntry();
				for(int recordIndex = 0; recordIndex < 10; ++recordIndex ) {
					entry.unshareKey();

					// The screen string joins "test0Screen" with the file and record index, so
					// file 3, record 7 gives "test0Screen37", distinct for all 100 records; for
					// record 7 the numeric arguments are 700, 207, 27 and 17.
					entry.init(-1L, "test0Screen" + fileIndex + recordIndex, "testmainPl", "testPl", "testCk", "testMediaK", null, recordIndex * 100, recordIndex + 200, null, recordIndex + 20, recordIndex + 10, 0);
					entry.writeReportEntry(w);

					// Writes the same record a second time into a string, to capture the exact
					// text that went to the file.
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					entry.writeReportEntry(pw);
					pw.close();

					String expectedLine = sw.toString();
					// A copy is stored because the next init fills the same entry object again.
					TestRecord testRec = new TestRecord(entry.cloneEntry(), expectedLine);
					createdOut.put(entry.getKey(), testRec);
				}
				w.close();
			}

			return testDir;
		} catch(Throwable t) {
			// rethrow always throws, so the return after it is never reached and only completes
			// the method.
			closer.rethrow(t);
			return testDir;
		}
		finally {
			closer.close();
		}
	}

	/**
	 * Pairs a copied media entry with the text line it was written as.
	 */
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
