/*
 * Declares a media play record keyed by screen, playlists, creative, media, widget, size and
 * flags. It carries play duration, play count, click count and report time, and can merge with
 * same-key entries and write itself as a report row. unshareKey and cloneEntry control whether
 * copies share one key object.
 */
package com.evbetia.collector.data;

import java.io.PrintWriter;

public interface IMediaReportEntry extends IAggregatableReportEntry<IMediaReportEntry> {
	IMediaReportEntryKey getKey();
	long getPlayDuration();
	long getPlayCount();
	long getClickCount();
	long getReportTime();
	void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String flags, long playDuration, long count);
	void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, int width, int height, String flags, long playDuration, long count, long clickCount);
	void unshareKey();
	void add(IMediaReportEntry entry);
	void writeReportEntry(PrintWriter pw);
	boolean equals(Object object);
	int hashCode();
	IMediaReportEntry cloneEntry();
}
