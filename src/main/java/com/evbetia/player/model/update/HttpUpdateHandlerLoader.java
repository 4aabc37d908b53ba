/*
 * Downloads a URL into the content cache over HTTP(S). The body goes to a ".part" file first and
 * replaces the cache file only after the size, disk-length and validator checks pass. loadData
 * runs the whole path. It retries the connection while the status is 500 or above, sends
 * If-Modified-Since from the cache timestamp and treats 304 as a timestamp refresh. It then
 * streams the body while reporting progress to the UpdateHandlerBase, and commits under a write
 * lock on the cache name. The temporary name stays write-locked for the whole call, and the
 * validator hooks run before connecting, after connecting and before commit, in that order.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.validators.EmptyHttpResponseValidator;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.model.update.validators.InvalidResponseException;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpUpdateHandlerLoader extends Loggable {

	/**
	 * Marker that may sit in a URL. Its presence suppresses If-Modified-Since, and it is stripped
	 * before the URL is opened, so the server never sees it.
	 */
	private final String forceRedirectRefresh = "#__nvForceRedirectRefresh";

	/**
	 * Returns the same file unless the Content-Type declares UTF-16, in which case it returns a
	 * new UTF-8 copy at the same path plus "-utf8".
	 */
	private File preprocessContent(File file, URLConnection conn) throws IOException {
		// Concatenating with "" turns a missing Content-Type into the text "null", so no null
		// check is needed.
		if (("" + conn.getContentType()).toLowerCase().contains("charset=utf-16")) {
			// utf16 -> utf8
			file = FileUtil.utf16ToUtf8(file, new File(file.getAbsolutePath() + "-utf8"), true);
		}
		return file;
	}

	private boolean urlContainsForceReloadParameter(String url) {
		return (url != null && url.contains(forceRedirectRefresh));
	}

	private String removeForceRedirectRefreshParameter(String url) {
		return url == null ? null : url.replace(forceRedirectRefresh, "");
	}

	// printable bytes as chars, others as 'x' + hex, at most 64 bytes
	private static String getCharsFromBytes(byte[] buf, int count) {
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < count && i < 64; i++) {
			byte b = buf[i];
			// Bytes 32 to 126 are printable ASCII. For example, 'A' (65) is kept as is, while a
			// newline (10) becomes "xa".
			if (b >= 32 && b < 127) {
				chars.append((char) b);
			} else {
				chars.append('x');
				chars.append(Integer.toHexString(b));
			}
		}
		return chars.toString();
	}

	/**
	 * Allows three extra full loads when a validator rejects the response and asks for a retry.
	 */
	public void loadData(UpdateHandlerBase<?> handler, String httpUrl, String cacheName, IHttpConnHandler conHandler,
			IHttpResponseValidator validator) throws IOException, InterruptedException {
		loadData(handler, httpUrl, cacheName, conHandler, validator, 3);
	}

	/**
	 * Either commits new content, confirms the cache via 304, or throws. On any exit without
	 * success the handler is marked as failed.
	 */
	public void loadData(UpdateHandlerBase<?> handler, String httpUrl, String cacheName, IHttpConnHandler conHandler,
			IHttpResponseValidator validator, int connectionAttemptsLeft) throws IOException, InterruptedException {

		HttpURLConnection connection = null;
		URL url = null;
		int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		Throwable connectionException = null;
		InputStream stream = null;
		OutputStream out = null;
		boolean completed = false;

		Platform.INSTANCE.setThreadTrafficStatsTag(5);
		File tmpFile = null;
		try {
			// A negative progress is reset so progress starts from zero.
			if (handler.getLoadProgress() < 0) {
				handler.setLoadProgress(0);
			}
			if (validator == null) {
				validator = new EmptyHttpResponseValidator();
			}
			IAppContext appContext = AppContext.getInstance();
			IContentCacheManager cacheManager = appContext.getCacheManager();
			// Derived names: for "feed", the partial download is "feed.part" and the size
			// signature is "feed.size".
			String tmpCacheName = cacheName + ".part";
			String signatureName = cacheName + ".size";
			tmpFile = cacheManager.getCachedFile(tmpCacheName);
			final File cacheFile = cacheManager.getCachedFile(cacheName);
			long notModifiedSince = handler.getNotModifiedSince();

			// Released in the inner finally, so a retry or an exception never leaves the partial
			// file locked.
			cacheManager.lockWrite(tmpCacheName);
			try {
				long modified = 0;
				validator.validateBeforeConnect(cacheName, signatureName);
				// When no cache file exists, modified stays 0 and no If-Modified-Since header is
				// sent.
				if (cacheFile.exists()) {
					modified = cacheManager.getModifiedTimestamp(cacheName);
				}
				int attemptNo = 0;
				int maxAttempts = 5;
				// responseCode starts at 500, so at least one attempt is made. Any code below 500
				// ends the loop, and there are at most six attempts (attemptNo 1 to 6).
				while (attemptNo <= maxAttempts && responseCode >= 500) {
					attemptNo++;
					// wait before the third and later attempts
					if (attemptNo > 2) {
						// Attempt 3 waits 2000 ms and attempts 4 to 6 wait 3000 ms. The wait is
						// done in 100 ms slices so that a cancel is noticed within a slice.
						int sleepMS = Math.min((attemptNo - 1) * 1000, 3000);
						for (int i = 0; i * 100 < sleepMS; i++) {
							if (handler.isTerminated()) {
								throw new InterruptedException("download has been canceled");
							}
							Thread.sleep(100);
						}
					}
					// Closes the previous attempt's connection before opening a new one.
					if (connection != null) {
						connection.disconnect();
					}

					String safeHttpUrl = removeForceRedirectRefreshParameter(httpUrl);
					url = new URL(safeHttpUrl);
					connection = Http.openConnection(url);
					Platform.INSTANCE.setThreadTrafficStatsTag(8);
					connection.setConnectTimeout(appContext.getConnectionTimeout());
					connection.setReadTimeout(appContext.getReadTimeout());
					connection.setRequestMethod("GET");
					connection.setDoOutput(false);
					connection.setInstanceFollowRedirects(true);
					connection.setRequestProperty("Accept-Charset", "utf-8");
					connection.setRequestProperty("User-Agent", appContext.getUserAgentString());
					if (connection instanceof HttpsURLConnection) {
						try {
							((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
						} catch (KeyManagementException | NoSuchAlgorithmException e) {
							logError("set custom SSLSocketFactory", e);
						}
					}

					if (modified > 0) {
						if(!urlContainsForceReloadParameter(httpUrl)) {
							connection.setIfModifiedSince(modified);
						}
					}
					if (conHandler != null) {
						conHandler.initConnection(connection);
					}
					if (handler.isTerminated()) {
						throw new InterruptedException("download has been canceled");
					}
					logDebug("opening connection to " + httpUrl);
					// Cleared on each attempt so that only the last attempt's failure is reported.
					connectionException = null;
					try {
						// An EOFException while connecting is treated as a server error, so the
						// loop tries again.
						connection.connect();
					} catch (java.io.EOFException ex) {
						connectionException = ex;
						responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
						continue;
					}
					try {
						// A first failure here is retried once at once. On that second try only an
						// EOFException sends the loop round again; any other exception leaves the
						// method.
						responseCode = connection.getResponseCode();
					} catch (Exception ex) {
						// try second time
						try {
							responseCode = connection.getResponseCode();
						} catch (java.io.EOFException eofx) {
							connectionException = eofx;
							responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
							continue;
						}
					}
				}

				if (connection != null) {
					// Also reached when all attempts still returned 5xx. The status and any body
					// the server sent are wrapped in HttpResultException.
					if (connectionException == null && responseCode >= 400) {
						StringBuilder resultString = new StringBuilder();
						resultString.append("error ").append(responseCode);
						StringBuilder serverAnswer = new StringBuilder();
						try {
							try {
								// Any failure while reading the error body is ignored, so
								// serverAnswer may be empty.
								stream = connection.getErrorStream();
							} catch (Exception ex) {
								stream = connection.getInputStream();
							}
							InputStreamReader reader = new InputStreamReader(stream);
							BufferedReader rd = new BufferedReader(reader);
							String line = rd.readLine();
							while (line != null) {
								serverAnswer.append(line);
								line = rd.readLine();
							}

						} catch (Exception ex) {
							// ignore
						}
						connectionException = new HttpResultException(responseCode, resultString.toString(),
								serverAnswer.toString());
					}
					if (connectionException == null) {
						// Sets server time from the Date header only once, and only for hosts
						// ending in one of the two listed domains.
						if (!TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()
								&& (url.getHost().endsWith("onsignage.com") || url.getHost().endsWith("evbetia.com"))) {
							// do not attempt to read date from any server
							TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(connection.getDate());
						}
						if (conHandler != null) {
							conHandler.onResponse(connection);
						}
						if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
							logDebug("HTTP_NOT_MODIFIED, skip " + httpUrl);
							// Example: modified 1000 and notModifiedSince 2000 moves the cache
							// timestamp to 2000. A smaller notModifiedSince leaves it as it is.
							if (notModifiedSince > modified) {
								cacheManager.setModifiedTimestamp(cacheName, notModifiedSince);
							}
							if (notModifiedSince > 1) {
								cacheManager.setModifiedContentTimestamp(cacheName, notModifiedSince);
							}
							long currentFileSize = cacheFile.length();
							// Reports the existing cache file as fully loaded.
							handler.setLoadSize(currentFileSize);
							handler.setLoadProgress(currentFileSize);
							handler.dispatchProgress(currentFileSize);
							handler.setDownloadFailed(false);
							completed = true;
							return;
						}
						// -1 when the server sends no Content-Length.
						long loadSize = connection.getContentLength();
						handler.setLoadSize(loadSize);
						stream = connection.getInputStream();
						stream = new BufferedInputStream(stream, 16384);

						logDebug("reading data from " + httpUrl);
						if (!tmpFile.getParentFile().exists()) {
							tmpFile.getParentFile().mkdirs();
						}
						// An InvalidResponseException thrown here goes to the retry handling at
						// the end of the method.
						validator.validateAfterConnect(connection, cacheName, signatureName);
						out = new FileOutputStream(tmpFile);
						out = new BufferedOutputStream(out, 16384);
						int nRead = -1;
						long start = TimeProvider.elapsedRealtime();
						long lastSleep = TimeProvider.elapsedRealtime();
						byte[] buf = new byte[8192];
						long total = 0;
						boolean logDebug = isLogDebug();
						try {
							for (;;) {
								nRead = stream.read(buf);
								if (nRead <= 0) {
									out.flush();
									break;
								}
								// Logs only the first chunk, capped at 64 bytes, for debugging.
								if (logDebug) {
									logDebug(" done first chunk " + nRead + " bytes: " + getCharsFromBytes(buf, nRead)
											+ "... " + httpUrl);
									logDebug = false;
								}

								if (handler.isTerminated()) {
									// handle terminated
									logDebug("handler is terminated, interrupting download");
									// Closed and nulled here so the finally blocks do not close it
									// twice.
									out.close();
									out = null;
									throw new InterruptedException("download has been canceled");
								}
								out.write(buf, 0, nRead);
								total += nRead;
								// Once more bytes arrive than the header announced, the handler's
								// size is set to -1 (unknown).
								if (loadSize < total) {
									handler.setLoadSize(-1);
								}
								handler.setLoadProgress(total);

								// dispatch onProgress no more often than every 1000ms
								if (handler.isLoadComplete()) {
									if (TimeProvider.elapsedRealtime() - lastSleep > 1000) {
										lastSleep = TimeProvider.elapsedRealtime();
										// A 10 ms pause at most once per second.
										Thread.sleep(10);
									}
									if (handler.getUpdateInterval() <= 0
											&& TimeProvider.elapsedRealtime() - start > 1000) {
										start = TimeProvider.elapsedRealtime();
										handler.dispatchProgress(total);
									}
								}
							}
						} finally {
							if (out != null) {
								out.close();
							}
						}

						logDebug("done reading " + total + " bytes from " + httpUrl);
						// Example: header 1000 and 998 bytes read gives an IOException. With no
						// Content-Length (-1) this check is skipped.
						if (loadSize != -1 && total != loadSize) {
							out = null;
							throw new IOException("total read bytes is not equal to expected content size: " + total
									+ " != " + loadSize);
						}
						// new File instance before checking the written length
						tmpFile = new File(tmpFile.getAbsolutePath());
						// A disk length smaller than the byte count means the writes did not reach
						// the file.
						if (tmpFile.length() < total && total > 0) {
							// file is not born yet
							out = null;
							throw new IOException("error writing to disk");
						}

						// Bodies shorter than 2 bytes, such as a single byte, are rejected as
						// empty.
						if (tmpFile.length() < 2) {
							throw new IOException("empty content received");
						}
						// check text content
						tmpFile = preprocessContent(tmpFile, connection);
						// Holds the cache name's write lock while the signature is written, the
						// content validated, the file renamed and the timestamps stored, in that
						// order. A validator failure therefore leaves the old cache file in place.
						try {
							cacheManager.lockWrite(cacheName);
							cacheManager.createSignatureFile(cacheName, tmpFile);
							validator.validateBeforeCommit(tmpFile);
							renameFile(tmpFile, cacheFile);
							// The Last-Modified header value, raised to notModifiedSince when that
							// is later.
							long lastModified = connection.getLastModified();
							if (notModifiedSince > lastModified) {
								lastModified = notModifiedSince;
							}
							cacheManager.setModifiedTimestamp(cacheName, lastModified);
							if (notModifiedSince > 1) {
								cacheManager.setModifiedContentTimestamp(cacheName, notModifiedSince);
							}
						} finally {
							cacheManager.unlockWrite(cacheName);
						}
						logDebug("renamed tmp to cache file " + cacheFile + " for " + httpUrl);
						handler.dispatchProgress(total);
						handler.setDownloadFailed(false);
						completed = true;
						if (tmpFile != null) {
							tmpFile.delete();
						}

						return;
					}
					// Exceptions are rethrown in this order: IOExceptions unchanged, HTTP errors
					// wrapped with their status, anything else wrapped with its message.
					if (connectionException instanceof IOException) {
						throw (IOException) connectionException;
					}
					if (connectionException instanceof HttpResultException) {
						throw new IOException("HTTP error: " + ((HttpResultException) connectionException)
								.getHttpStatus(), connectionException);
					}
					throw new IOException(connectionException.getMessage(), connectionException);
				} else {
					throw new RuntimeException();
				}
			} finally {
				// Runs before the catch below. On every exit the partial file is deleted, the
				// streams and connection are closed, and the temporary lock is released.
				if (!completed) {
					handler.setDownloadFailed(true);
				}
				if (tmpFile != null) {
					tmpFile.delete();
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ex) {
						logError("error closing in");
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception ex) {
						logError("error closing out");
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
				cacheManager.unlockWrite(tmpCacheName);
			}
		} catch (InvalidResponseException ex) {
			// Recursive retry after a 3 s pause, with the count lowered each time. The default
			// count of 3 allows up to four loads in all; once it reaches 0 the exception is
			// rethrown.
			if (ex.shouldRetry() && connectionAttemptsLeft > 0) {
				logWarning("Response validateion has failed, retrying", ex);
				handler.setLoadProgress(0);
				handler.dispatchProgress(0);
				Thread.sleep(3000);
				loadData(handler, httpUrl, cacheName, conHandler, validator, connectionAttemptsLeft - 1);
				return;
			}
			throw ex;
		}
	}

	/**
	 * Deletes any existing destination before renaming, because the rename is required to succeed.
	 * Either step failing raises an IOException.
	 */
	private void renameFile(File src, File dest) throws IOException {
		if (dest.exists() && !dest.delete()) {
			throw new IOException("can not delete old cache file " + dest);
		}
		if (!src.renameTo(dest)) {
			throw new IOException("can not rename new data file to cache file " + dest);
		}

	}

}
