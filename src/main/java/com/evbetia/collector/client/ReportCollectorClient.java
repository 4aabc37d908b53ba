/*
 * Uploads report files and monitor data to a collector server with HTTP PUT. uploadReportData
 * packs files behind a header into an in-memory stream of the handler's type and sends a chunk
 * through sendReportData whenever the next file would pass the size limit. Files are deleted only
 * after their chunk was accepted. invokeUrl makes a status call with no body, and createConnection
 * builds every request URL from the base URL, path, query and reporterId. timeProvider supplies
 * both the header time stamps and the file ages.
 */
package com.evbetia.collector.client;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.transfer.ReportPayloadHandler;
import com.evbetia.collector.transfer.ReporterUrlQuery;
import com.evbetia.collector.transfer.impl.ReportGzipPayloadHandler;
import com.evbetia.util.FSUtil;
import com.evbetia.util.IteratorChain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class ReportCollectorClient {

	/**
	 * Source of the current time in milliseconds; it stamps report headers and is compared with
	 * File.lastModified to compute a file's age.
	 */
	public static interface ITimeProvider {
		long getCurrentTime();
	}

	public static class TestTimeProvider implements ITimeProvider {
		@Override
		public long getCurrentTime() {
			return System.currentTimeMillis();
		}
	}

	public static final String REPORT_SUBMIT_MEDIA_URI = "report/submit/media";
	public static final String MONITOR_SUBMIT_INFO_URI = "monitor/submit/info";
	public static final String MONITOR_UPDATE_STATUS_URI = "monitor/submit/status";

	public static String[] MEDIA_REPORT_EXT = new String[] { "mpr" };
	/**
	 * Chunk limit in bytes (131072), returned by getRequestSizeLimit; it bounds the estimated
	 * chunk contents and is the split threshold for single files, but it only sets the initial
	 * capacity of the buffers.
	 */
	public static int UPLOAD_SIZE_LIMIT = 128 * 1024;
	/**
	 * Thirty days in milliseconds (2,592,000,000); uploadReportData deletes files whose age lies
	 * strictly between this and 24 times it, that is 720 days.
	 */
	public static final long MAX_FILE_AGE = 30L * 24 * 60 * 60 * 1000;

	public String reporterId;

	public ConnectionFactory connectionFactory = new ConnectionFactory();

	public ReportPayloadHandler compressedPayloadHandler = new ReportGzipPayloadHandler();

	public Logger logger = Logger.getLogger(getClass().getName());

	public int connectionTimeout = 20000;
	public int readTimeout = 20000;

	public ITimeProvider timeProvider;

	public ReportCollectorClient(String reporterId) {
		this.reporterId = reporterId;
		this.timeProvider = new TestTimeProvider();
	}

	public ReportCollectorClient(String reporterId, ITimeProvider timeProvider) {
		this.reporterId = reporterId;
		this.timeProvider = timeProvider;
	}

	public void uploadMediaReportData(String url,
			Iterator<File> files)
			throws IOException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException,
			SecurityException {

		uploadReportData(url, REPORT_SUBMIT_MEDIA_URI, files, compressedPayloadHandler);
	}

	/**
	 * Gzips the update straight into a byte buffer and sends it as one request; the limit only
	 * sizes the buffer at the start, does not cap the payload, and nothing is split here.
	 */
	public void uploadMonitorInfoData(String url, IMonitorPlayerUpdate update) throws IOException {
		int limit = getRequestSizeLimit();
		ByteArrayOutputStream buffer = createOutputBuffer(limit);
		OutputStream ostream = new GZIPOutputStream(buffer);
        try {
            PrintWriter writer = new PrintWriter(ostream);

            update.writeReportEntry(writer);


            // Closing the writer flushes it and closes the gzip stream, which writes the gzip
            // trailer, so the buffer is complete before sending.
            writer.close();
        } finally {
            ostream.close();
            buffer.close();
        }

		sendReportData(url, MONITOR_SUBMIT_INFO_URI, buffer, compressedPayloadHandler);
	}

	/**
	 * Returns the marker string only when the server answers 409; on 200 or any other status code
	 * it returns null, while connection and I/O errors still propagate.
	 */
	public String updateMonitorStatus(String url, String status) throws IOException {
		String query = "status=" + status;
		String response = null;

		try {
			invokeUrl(url, MONITOR_UPDATE_STATUS_URI, query);
		} catch (ServerStatusException e) {
			if (e.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
				response = "monitor.info.request";
			}
		}

		return response;
	}

	/**
	 * Each file from the iterator is deleted for age, split, or copied into the current chunk. If
	 * a send throws, that chunk's files stay on disk, while files from chunks already sent stay
	 * deleted.
	 */
	public void uploadReportData(String url, String uri,
			Iterator<File> files,
			ReportPayloadHandler payloadHandler)
			throws IOException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException,
			SecurityException {

		if (isLogDebug()) {
			logDebug("uploading report data to " + url);
		}

		int limit = getRequestSizeLimit();
		ByteArrayOutputStream buffer = createOutputBuffer(limit);
		List<File> uploadedFiles = new ArrayList<File>();
		// The handler chooses the stream class, which needs a public constructor taking an
		// OutputStream; it is built by reflection, which is where the reflective exceptions in the
		// signature come from.
		Class<? extends OutputStream> ostreamType = payloadHandler.getOutputStream();

		OutputStream ostream = ostreamType.getConstructor(
				OutputStream.class).newInstance(buffer);
		try {

		writeReportHeader(ostream);

		long baselineSize = buffer.size();

		boolean filesAdded = false;
		while (files.hasNext()) {

			File current = files.next();

			if (isLogDebug()) {
				logDebug("processing report file " + current);
			}

			// With the wall-clock provider, a file whose lastModified is 0, as Java returns for a
			// missing file, gets an age beyond 720 days and is not deleted here; a future
			// timestamp gives a negative age and is kept too.
			long age = timeProvider.getCurrentTime() - current.lastModified();

			if (age > MAX_FILE_AGE && age < 24 * MAX_FILE_AGE) {
				if (isLogDebug()) {
					logDebug("report file is older than 30 days, deleting: " + current);
				}

				FSUtil.deleteFiles(current);
				continue;
			}

			long inputSize = current.length();

			// A file larger than the limit is never buffered whole: the pieces from splitFile are
			// queued after the remaining files, and if splitting throws, the file is deleted
			// instead.
			if (inputSize > limit) {
				if (isLogDebug()) {
					logDebug("report file size exceeds chunk limit, splitting");
				}

				try {
					files = new IteratorChain<File>(files, splitFile(current, limit));
				} catch (Exception ex) {
					logError("file is too large and split has failed, trying to delete; " + current.getAbsolutePath());
					FSUtil.deleteFiles(current);
				}

				continue;
			}

			// Only a gzip stream gets a compressed-size estimate; other stream types count the raw
			// length.
			long estimatedSize = ostream instanceof GZIPOutputStream ?
					FSUtil.estimateZippedFileSize(current) : current.length();

			long size = baselineSize + estimatedSize;

			// The check baselineSize > 0 lets one file into an empty chunk even when it alone
			// exceeds the limit. Example: limit 131072, baseline 100000 and estimate 40000 give
			// 140000, so the current chunk is sent and this file starts the next chunk with a
			// baseline of 40000.
			if (size > limit && baselineSize > 0) {

				if (isLogDebug()) {
					logDebug("uploading buffered chunk");
				}

				// Closing first writes any compressed tail into the buffer; sending before that
				// would leave an incomplete payload.
				ostream.close();
				sendReportData(url, uri, buffer, payloadHandler);
				if (isLogDebug()) {
					logDebug("upload successfull, deleting uploaded files: " + uploadedFiles);
				}

				FSUtil.deleteFiles(uploadedFiles);
				uploadedFiles.clear();

				// Reset reuses the buffer's storage; a fresh stream and header follow, but
				// baselineSize drops to 0, so the new header is not counted.
				buffer.reset();

				ostream = ostreamType.getConstructor(
						OutputStream.class).newInstance(buffer);

				writeReportHeader(ostream);

				baselineSize = 0;
			}

			if (isLogDebug()) {
				logDebug("buffering file " + current);
			}

			filesAdded = true;
			baselineSize += estimatedSize;

			copy(current, ostream);
			uploadedFiles.add(current);
		}

		/** only upload when files were added; otherwise the buffer holds
		 * nothing but the report header */

		if (buffer.size() > 0 && filesAdded) {
			if (isLogDebug()) {
				logDebug("uploading buffered chunk");
			}

			ostream.close();
			sendReportData(url, uri, buffer, payloadHandler);
			if (isLogDebug()) {
				logDebug("upload successfull, deleting uploaded files: " + uploadedFiles);
			}
			FSUtil.deleteFiles(uploadedFiles);

		}

		if (isLogDebug()) {
			if (!filesAdded) {
				logDebug("no files to upload");
			} else {
				logDebug("finished uploading");
			}
		}
		} finally {
			// Closes the current stream on every exit, including after the close before the last
			// send, and when a send or a reflective constructor call fails.
			ostream.close();
		}
	}

	public void writeReportHeader(OutputStream ostream) throws IOException {
		IReportEntry header = ReportEntryFactory.getDefault()
				.createHeaderEntry(timeProvider.getCurrentTime(), reporterId);

		// Header text is encoded as UTF-8 and flushed without closing the PrintWriter, because
		// closing it would close the report stream that file data still goes into.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(ostream, "UTF-8"));
		header.writeReportEntry(writer);
		writer.flush();
	}

	/**
	 * Every failure, including a non-200 reply, is rethrown as a plain IOException with the cause
	 * attached, so callers cannot catch ServerStatusException from here directly; the connection
	 * is always disconnected.
	 */
	public void sendReportData(String url, String uri, ByteArrayOutputStream stream,
			ReportPayloadHandler payloadHandler) throws IOException {

		String query = "fmt=" + payloadHandler.getType().name();
		HttpURLConnection connection = createConnection(url, uri, query);

		OutputStream out = null;
		try {
			connection.setRequestProperty("Content-Length",
					Long.toString(stream.size()));
			connection.setRequestProperty("Content-Type", "application/octet-stream");

			if (isLogDebug()) {
				logDebug("sending " + stream.size() + " bytes "
						+ " as " + payloadHandler.getContentType()
						+ " (" + payloadHandler.getContentEncoding() + ")");
			}

			if (isLogDebug()) {
				logDebug("connecting to " + url + "/" + uri);
			}

			connection.connect();
			out = connection.getOutputStream();
			if (isLogDebug()) {
				logDebug("connected");
			}

			stream.writeTo(out);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String responseMessage = connection.getResponseMessage();
				String message = "error response: " + connection.getResponseCode() + " "
						+ (responseMessage != null ? responseMessage : "");
				if (isLogDebug()) {
					logDebug(message);
				}

				throw new ServerStatusException(message, responseMessage, connection.getResponseCode());
			}
			if (isLogDebug()) {
				logDebug("response 200 ok, sent sucessfully");
			}

		} catch (Throwable e) {
			throw new IOException("error sending to " +
					connection.getURL(), e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// no-op
			}

			connection.disconnect();
		}
	}

	/**
	 * Sends a PUT with no body and reports a non-200 reply as an unwrapped ServerStatusException,
	 * which lets updateMonitorStatus read the code; other failures are wrapped in IOException.
	 */
	public void invokeUrl(String url, String uri, String query) throws IOException {
		HttpURLConnection connection = createConnection(url, uri, query);

		try {
			if (isLogDebug()) {
				logDebug("invoking update " + query);
			}

			if (isLogDebug()) {
				logDebug("connecting to " + url + "/" + uri);
			}

			connection.setDoInput(true);
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String responseMessage = connection.getResponseMessage();
				String message = "error response: " + connection.getResponseCode() + " "
						+ (responseMessage != null ? responseMessage : "");
				if (isLogDebug()) {
					logDebug(message);
				}

				throw new ServerStatusException(message, responseMessage, connection.getResponseCode());
			}
			if (isLogDebug()) {
				logDebug("response 200 ok, sent sucessfully");
			}

		} catch (ServerStatusException se) {
			throw se;
		} catch (Throwable e) {
			throw new IOException("error sending to " +
					connection.getURL(), e);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Example: base "x/api" and path "monitor/submit/status" give
	 * "x/api/monitor/submit/status?status=…&" followed by whatever ReporterUrlQuery appends for
	 * reporterId; a trailing slash on the base is not doubled.
	 */
	public HttpURLConnection createConnection(String url, String uri, String query) throws IOException {
		StringBuilder buffer = new StringBuilder();
		buffer.append(url);

		if (!url.endsWith("/")) {
			buffer.append('/');
		}

		buffer.append(uri);

		buffer.append("?");
		buffer.append(query);
		buffer.append("&");
		ReporterUrlQuery.toQueryString(reporterId, buffer);

		HttpURLConnection connection = connectionFactory.openConnection(buffer.toString());
		try {
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);

			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Every request uses PUT with output enabled, even the status call with no body; if
			// setRequestMethod throws, the connection is disconnected and the error wrapped.
			connection.setRequestMethod("PUT");

		} catch (IOException ie) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				// no-op
			}

			throw new IOException("error creating connection " + url, ie);
		}

		return connection;
	}

	public String getReporterId() {
		return reporterId;
	}

	public void setReporterId(String reporterId) {
		this.reporterId = reporterId;
	}

	public int getRequestSizeLimit() {
		return UPLOAD_SIZE_LIMIT;
	}

	public void copy(File source, OutputStream out) throws IOException {
		try (FileInputStream istream = new FileInputStream(source)){
			IOUtils.copy(istream, out);
		}
	}

	public Iterator<File> splitFile(File source, int limit) throws IOException {
		return FSUtil.splitTextFile(source, limit, true);
	}

	public ByteArrayOutputStream createOutputBuffer(int limit) {
		return new ByteArrayOutputStream(limit);
	}

	public boolean isLogDebug() {
		return logger.isLoggable(Level.FINE);
	}

	public void logDebug(String message) {
		logger.fine(message);
	}

	public void logError(String message) {
		logger.warning(message);
	}

	public void logError(String message, Exception e) {
		logger.log(Level.WARNING, message, e);
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public static class ServerStatusException extends IOException {

		public static final long serialVersionUID = 1L;

		public int responseCode;
		public String responseMessage;

		public ServerStatusException(String message, String responseMessage, int responseCode) {
			super(message);
			this.responseCode = responseCode;
			this.responseMessage = responseMessage;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public String getResponseMessage() {
			return responseMessage;
		}
	}

	public static class ConnectionFactory {

		/**
		 * The cast assumes an HTTP or HTTPS URL; any other scheme fails with ClassCastException.
		 */
		public HttpURLConnection openConnection(String url) throws IOException {
			return (HttpURLConnection) new URL(url).openConnection();
		}
	}
}
