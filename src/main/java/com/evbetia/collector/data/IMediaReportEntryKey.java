/*
 * Declares the composite identity of a media play record, with init to reset its fields and
 * cloneKey to make an independent copy.
 */
package com.evbetia.collector.data;

public interface IMediaReportEntryKey {
	String getScreenKey();
	String getMainPlaylistKey();
	String getPlaylistKey();
	String getCreativeKey();
	String getMediaKey();
	int getWidth();
	int getHeight();
	String getWidgetName();
	String getFlags();
	void init(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, int width, int height, String flags);
	boolean equals(Object object);
	int hashCode();
	IMediaReportEntryKey cloneKey();
}
