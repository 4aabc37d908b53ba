/*
 * Accumulates media play statistics (duration, play count, click count, latest report time) for
 * one composite key and reads or writes them as semicolon-separated rows. add merges entries whose
 * keys are equal, and equality of keys relies on the normalisation MediaReportEntryKey applies in
 * init. parseReportEntry understands three row layouts chosen by the row's version, while
 * writeReportEntry always emits the version-3 layout. Copies made by cloneEntry share the key
 * object until unshareKey gives one of them its own.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class MediaReportEntry implements Serializable, IMediaReportEntry, Cloneable {
	public static final long serialVersionUID = 3;
	
	/**
	 * Constructors without a time stamp the current time as the report time; because equals
	 * compares exact classes, a test entry never equals a plain MediaReportEntry with the same
	 * values.
	 */
	public static class TestMediaReportEntry extends MediaReportEntry {
		public static final long serialVersionUID = 2;

		public TestMediaReportEntry() {
			super();
		}

		public TestMediaReportEntry(MediaReportEntryKey key, long playDuration, long playCount, long clickCount, long reportTime) {
			super(key, playDuration, playCount, clickCount, reportTime);
		}

		public TestMediaReportEntry(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey,
				String flags, long playDuration, long playCount) {
			super(System.currentTimeMillis(), screenKey, mainPlaylistKey, playlistKey, creativeKey, flags, playDuration, playCount);
		}

		public TestMediaReportEntry(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey,
				String mediaKey, String widgetName, int width, int height, String flags, long playDuration,
				long playCount, long clickCount) {
			super(System.currentTimeMillis(), screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags,
					playDuration, playCount, clickCount);
		}

		public TestMediaReportEntry(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey,
				String mediaKey, String widgetName, int width, int height, String flags, long playDuration,
				long playCount, long clickCount) {
			super(reportTime, screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags,
					playDuration, playCount, clickCount);
		}
	}

	public final static char REPORT_TYPE_ID_MEDIA = 'm';
	/**
	 * Format version the data came from; set by parseReportEntry and compared by superEquals.
	 */
	public long originVersion = getReportVersion();
	
	public MediaReportEntryKey key;
	public long playDuration;
	public long playCount;
	public long clickCount;
	public long reportTime;
	
	
	public MediaReportEntry() {}

	public MediaReportEntry(MediaReportEntryKey key, long playDuration, long playCount, long clickCount, long reportTime) {
		this.key = key;
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.clickCount = clickCount;
		this.reportTime = reportTime;
	}
	
	public MediaReportEntry(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String flags,
			long playDuration, long playCount) {
		// Short form: media key and widget name null, size 0 by 0 and click count 0; the key
		// stores "-" for the media key and "" for the widget name.
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, null, 0, 0, flags),
				playDuration, playCount, 0, reportTime);
		originVersion = getReportVersion();
	}
	
	public MediaReportEntry(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, int width, int height, String flags,
			long playDuration, long playCount, long clickCount) {
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags),
				playDuration, playCount, clickCount, reportTime);
		originVersion = getReportVersion();
	}
	
	public void init(long reportTime, MediaReportEntryKey key, long playDuration, long playCount, long clickCount) {
		this.key = key;
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.clickCount = clickCount;
		this.reportTime = reportTime;
	}

	/**
	 * Refilling overwrites the current key object in place, so any entry holding the same key,
	 * such as a cloneEntry copy before unshareKey, sees the new values.
	 */
	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String flags, long playDuration, long playCount) {
		if (key == null) {
			key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, null, 0, 0, flags);
		} else {
			key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, null, 0, 0, flags);
		}
		init(reportTime, key, playDuration, playCount, 0);
	}

	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, int width, int height, String flags, long playDuration, long playCount, long clickCount) {
		if (key == null) {
			key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
		} else {
			key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
		}
		init(reportTime, key, playDuration, playCount, clickCount);
	}

	@Override
	public IMediaReportEntryKey getKey() {
		return key;
	}
	
	/**
	 * Gives this entry its own key copy, so later init calls no longer change a key another entry
	 * holds.
	 */
	public void unshareKey() {
		key = key != null ? (MediaReportEntryKey)key.cloneKey() : null;
	}

	/**
	 * E.g. durations 5000 and 3000 with times 10 and 20 give duration 8000 at time 20. A different
	 * key throws before any field changes.
	 */
	@Override
	public void add(IMediaReportEntry entry) {
		if (!entry.getKey().equals(getKey())) {
			throw new RuntimeException("etnry key does not match");
		}
		playCount += entry.getPlayCount();
		clickCount += entry.getClickCount();
		playDuration += entry.getPlayDuration();
		if (reportTime < entry.getReportTime()) {
			reportTime = entry.getReportTime();
		}
	}

	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}
	
	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public long getPlayDuration() {
		return playDuration;
	}
	
	@Override
	public long getPlayCount() {
		return playCount;
	}

	@Override
	public long getClickCount() {
		return clickCount;
	}

	@Override
	public long getReportTime() {
		return reportTime;
	}

	/**
	 * Emits the version-3 layout: type, version, time, the nine key fields, then duration, play
	 * count and click count, each followed by ';'. A null screen, main playlist or creative key
	 * prints as "null".
	 */
	@Override
	public void writeReportEntry(PrintWriter pw) {
		pw.print(getReportTypeId()); pw.print(';');
		pw.print(getReportVersion()); pw.print(';');
		pw.print(reportTime); pw.print(';');		
		pw.print(key.getScreenKey()); pw.print(';');
		pw.print(key.getMainPlaylistKey()); pw.print(';');
		pw.print(key.getPlaylistKey()); pw.print(';');
		pw.print(key.getCreativeKey()); pw.print(';');
		pw.print(key.getMediaKey()); pw.print(';');
		pw.print(key.getWidgetName()); pw.print(';');
		pw.print(key.getWidth()); pw.print(';');
		pw.print(key.getHeight()); pw.print(';');
		pw.print(key.getFlags()); pw.print(';');
		pw.print(playDuration); pw.print(';');
		pw.print(playCount); pw.print(';');
		pw.print(clickCount); pw.print(';');
		pw.print('\n');
	}
	
	/**
	 * The type id and version are passed in already read; a foreign type id or a version above
	 * getReportVersion throws IOException.
	 */
	@Override
	public void parseReportEntry(long entryVersion, char typeId, RowTokenizer rowTokens) throws IOException {
		originVersion = entryVersion;
		if (typeId != getReportTypeId()) {
			throw new IOException("report type id mismatch, expected '" + getReportTypeId() + "' got '" + typeId + "'");
		}
		if (entryVersion > getReportVersion()) {
			throw new IOException("report version can not be greater than parsing instance version");
		}
		// older row layouts lack the widget name, flags and click count columns
		if (entryVersion < 2) {
			init(rowTokens.nextLongColumn(),
				rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), null,
				rowTokens.nextIntColumn(), rowTokens.nextIntColumn(), null, rowTokens.nextLongColumn(), rowTokens.nextIntColumn(), 0);
		} else if (entryVersion < 3) {
			// Version 2 rows carry widget name and click count but no flags, which stay null and
			// become "" in the key.
			init(rowTokens.nextLongColumn(),
				rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(),
				rowTokens.nextIntColumn(), rowTokens.nextIntColumn(), null, rowTokens.nextLongColumn(), rowTokens.nextIntColumn(), rowTokens.nextIntColumn());
		} else {
			// Version 3 reads every column in the order writeReportEntry prints them.
			init(rowTokens.nextLongColumn(),
				rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(), rowTokens.nextStringColumn(),
				rowTokens.nextIntColumn(), rowTokens.nextIntColumn(), rowTokens.nextStringColumn(), rowTokens.nextLongColumn(), rowTokens.nextIntColumn(), rowTokens.nextIntColumn());
		}
	}

	/**
	 * Compares through interface getters, and needs equal origin version and type id too, so
	 * identical data parsed from a version 2 row differs from an entry built at version 3.
	 */
	public boolean superEquals(IMediaReportEntry entry) {
		if (!key.equals(entry.getKey())) {
			return false;
		}
		return reportTime == entry.getReportTime() && playCount == entry.getPlayCount() && clickCount == entry.getClickCount() && playDuration == entry.getPlayDuration() &&
 			   originVersion == entry.getReportOriginVersion() && getReportTypeId() == entry.getReportTypeId();
	}
	
	@Override
	public boolean equals(Object other) {
		// Exact class match means a TestMediaReportEntry and a MediaReportEntry never compare
		// equal; hashCode uses the key alone, so equal entries share a hash.
		if (other == null || other.getClass() != getClass()) {
			return false;
		} else if (other == this) {
			return true;
		}
		return superEquals((MediaReportEntry)other);
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		sw.write(getClass().getName());
		sw.write("{");
		// The row ends in a newline, which the replace below turns into a space so the text stays
		// on one line.
		writeReportEntry(new PrintWriter(sw));
		sw.write("}");
		return sw.toString().replace('\n', ' ');
	}
	
	@Override
	public IMediaReportEntry cloneEntry() {
		try {
			// Object.clone copies the fields, so the copy shares the key object until unshareKey
			// is called on one of them.
			return (IMediaReportEntry)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException();
		}
	}

	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_MEDIA;
	}

	@Override
	public long getReportVersion() {
		return 3;
	}
}
