/*
 * Tracks two copies of a property's change metadata: the committed one, last applied and persisted
 * to the content cache, and a pending one built from server headers. It also keeps one dirty flag
 * for the content hash and one for the update time. invalidate compares incoming values with the
 * committed copy and, when they differ, updates the pending copy and raises the matching flag.
 * commit promotes the pending copy and writes it to cache, while rollbackEmptyUpdate discards it.
 * The constructor reads the cache at once, and parse and cache errors are kept in one string that
 * callers drain with resetError.
 */
package com.evbetia.player.model.propstore;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;

import java.util.Properties;

public class ScreenPropUpdateInfo extends Loggable {

	private UpdateInfo updateInfo;

	private UpdateInfo invalidatedInfo;

	private boolean isUpdateDirty   = true;
	private boolean isContentDirty  = true;

	final IAppContext appContext;

	final String cacheName;

	final boolean isTraceUnchanged;

	private String error;

	/**
	 * Immutable; the copy constructors replace either the hash or the update fields and keep the
	 * other half, so the two can change independently. Here updated -1 means unknown.
	 */
	public static class UpdateInfo {

		final String contentHash;

		final long updated;

		final Long updateSrcTime;

		final String updateSrc;

		public UpdateInfo() {

			contentHash   = null;
			updated       = -1;
			updateSrcTime = 0L;
			updateSrc     = null;
		}

		public UpdateInfo(String contentHash, long updated, Long updateSrcTime, String updateSrc) {

			super();
			this.contentHash   = contentHash;
			this.updated       = updated;
			this.updateSrcTime = updateSrcTime;
			this.updateSrc     = updateSrc;
		}

		public UpdateInfo(long updated, Long updateSrcTime, String updateSrc, UpdateInfo copy) {

			super();
			this.contentHash   = copy.contentHash;
			this.updated       = updated;
			this.updateSrcTime = updateSrcTime;
			this.updateSrc     = updateSrc;
		}

		public UpdateInfo(String contentHash, UpdateInfo copy) {

			super();
			this.contentHash   = contentHash;
			this.updated       = copy.updated;
			this.updateSrcTime = copy.updateSrcTime;
			this.updateSrc     = copy.updateSrc;
		}
	}

	public ScreenPropUpdateInfo(IAppContext appContext, String cachePrefix) {

		super();
		this.appContext = appContext;
		this.cacheName  = cachePrefix + ".updinf";

		isTraceUnchanged = false;
		readFromCache();
	}

	/**
	 * Parses the header strings and then delegates. Null or "null" leaves updated unset; "123"
	 * becomes 123; "abc" becomes -1 and records an error. The source time is parsed only after
	 * updated parses, and a bad source time only records an error.
	 */
	public void invalidate(String contentHash, String updated, String updateSrcTime, String updateSrc) {

		Long dUpdated       = null;
		Long dUpdateSrcTime = null;

		if (updated != null) {

			try {

				dUpdated = fromString(updated);

				if (updateSrcTime != null) {
					try {

						dUpdateSrcTime = fromString(updateSrcTime);
					}
					catch(NumberFormatException nfe) {

						setError("Error parsing property source date '" + updateSrcTime + "'", nfe);
					}
				}
			}
			catch(NumberFormatException nfe) {
				
				dUpdated = -1L;
				setError("Error parsing property update date '" + updated + "'", nfe);
			}

		}

		invalidate(contentHash, dUpdated, dUpdateSrcTime, updateSrc);
	}

	private Long fromString(String value) {

		return !(value == null || "null".equals(value))
				? Long.valueOf(value)
				: null;
	}

	/**
	 * Compares unquoted hashes and the update time against the committed copy, but builds on the
	 * pending copy, so successive calls accumulate changes. A null argument leaves that half
	 * untouched.
	 */
	public void invalidate(String contentHash, Long updated, Long updateSrcTime, String updateSrc) {

		boolean isTrace = isLogTrace();

		if (contentHash != null && Strings.unquote(contentHash).equals(Strings.unquote(updateInfo.contentHash)) == false) {

			logInfo("invalidate property content: changed " + updateInfo.contentHash + "->" + contentHash);
			isContentDirty  = true;
			invalidatedInfo = new UpdateInfo(contentHash, invalidatedInfo);
		} else {

			if (isTrace && isTraceUnchanged)
				logTrace("invalidate property content: not changed " + updateInfo.contentHash);
		}

		if (updated != null && updated.equals(updateInfo.updated) == false) {

			logInfo("invalidate property update info: changed " + updateInfo.updated + "->" + updated);
			isUpdateDirty   = true;
			invalidatedInfo = new UpdateInfo(updated, updateSrcTime, updateSrc, invalidatedInfo);
		}
		else {

			if (isTrace && isTraceUnchanged)
				logTrace("invalidate property update info: not changed " + updateInfo.updated);
		}
	}


	/**
	 * When neither flag is set, nothing is written and the pending copy is reset to the committed
	 * one.
	 */
	public void commit() {

		if (isContentDirty || isUpdateDirty) {

			updateInfo      = invalidatedInfo;

			isContentDirty  = false;
			isUpdateDirty   = false;

			writeToCache();
		} else {

			invalidatedInfo = updateInfo;
		}
	}

	/**
	 * Acts only when the pending copy has no hash, so a pending content change that already
	 * carries a hash is kept.
	 */
	public void rollbackEmptyUpdate() {

		if (invalidatedInfo.contentHash == null && (isContentDirty || isUpdateDirty)) {

			invalidatedInfo = updateInfo;

			isContentDirty  = false;
			isUpdateDirty   = false;
		}
	}

	/**
	 * The hash is written when present, and the update fields only when updated is 0 or more; with
	 * updated -1 only contentHash is stored.
	 */
	private void writeToCache() {

		UpdateInfo uinfo = updateInfo;
		Properties props = new Properties();
		String     eTag  = uinfo.contentHash;
		if (eTag != null)
			props.put("contentHash", eTag);

		long updated = uinfo.updated;
		if (updated >= 0) {

			props.setProperty("updated", Long.toString(updated));
			if (uinfo.updateSrcTime != null)
				props.setProperty("updateSrcTime", Long.toString(uinfo.updateSrcTime));

			String updateSrc = uinfo.updateSrc;

			if (updateSrc != null)
				props.put("updateSrc", updateSrc);
		}

		String content = Strings.propertyToString(props);
		if (isLogTrace())
			logTrace("storing update info to cache: " + content.replace(System.lineSeparator(), ", "));

		appContext.getCacheManager().store(cacheName, content, true);

	}

	/**
	 * The source time and source are read only when updated is above 0, and a bad source time is
	 * ignored. With nothing cached, defaults apply and both flags become dirty, because the hash
	 * is null and updated is -1.
	 */
	private void readFromCache() {

		boolean isTrace = isLogTrace();

		IContentCacheManager contentCacheManager = appContext.getCacheManager();
		String  content = null;

		content = contentCacheManager.getCachedString(cacheName, true);
		if (content != null) {

			try {
				if (!isTrace)
					logInfo("loaded property update info from cache");
				else
					logTrace("loaded property update info from cache: " + content.replace(System.lineSeparator(), ", "));

				Properties props = Strings.propertyFromString(content);

				String eTag      = props.getProperty("contentHash");
				String sUpdated  = props.getProperty("updated");

				long   updated   = sUpdated != null ? Long.parseLong(sUpdated) : -1L;

				String updateSrc = null;
				Long   updateSrcTime = null;

				if (updated > 0) {
					try {

						String sUpdateSrcTime = props.getProperty("updateSrcTime");
						updateSrcTime = Long.parseLong(sUpdateSrcTime);

					}
					catch(Exception exc) {}

					updateSrc = props.getProperty("updateSrc");
				}

				updateInfo = new UpdateInfo(eTag, updated, updateSrcTime, updateSrc);
			}
			catch(Exception exc) {

				setError("error reading update info from cache", exc);
			}
		}
		if (updateInfo == null)
			updateInfo = new UpdateInfo();

		//the cached info stays the invalidated state until the server is checked
		invalidatedInfo = updateInfo;

		isContentDirty = updateInfo.contentHash == null;
		isUpdateDirty  = updateInfo.updated < 0;
	}

	/**
	 * Keeps only the latest message, with the exception's text appended when one is given.
	 */
	public void setError(String msg, Exception exc) {

		logError(msg, exc != null ? exc : new Exception());
		if (msg != null)
			error = msg + (exc == null ? "" : exc);
	}

	public String getError() {

		return error;
	}

	public String resetError() {

		String result = error;
		error = null;
		return result;
	}

	public UpdateInfo getUpdated() {

		return updateInfo;
	}

	public UpdateInfo getInvalidated() {

		return invalidatedInfo;
	}

	public boolean isUpdateDirty() {

		return isUpdateDirty;
	}

	public boolean isContentDirty() {

		return isContentDirty;
	}

	public String getCacheName() {

		return cacheName;
	}
}
