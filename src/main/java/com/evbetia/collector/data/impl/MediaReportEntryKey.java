/*
 * Identifies one media play record by screen, main playlist, playlist, creative, media, widget
 * name, size and flags. init normalises missing values, turning playlist and media into "-" and
 * widget name and flags into "", and computes a cached XOR hash in the same pass, so keys built
 * from equivalent inputs compare and hash equal. The key can be changed through init and its
 * public fields, which is why MediaReportEntry offers unshareKey to copy it via cloneKey.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MediaReportEntryKey implements IMediaReportEntryKey, Cloneable, Serializable {
	public static final long serialVersionUID = 3;
	
	/**
	 * Equals "-".hashCode(), so XORing it for a substituted "-" gives the same hash as hashing the
	 * stored value.
	 */
	public static int MINUS_HASH = '-';
	/**
	 * Equals "".hashCode(); XORing it leaves the hash unchanged, matching the stored empty string.
	 */
	public static int EMPTY_HASH = 0;
	
	
	public String screenKey;
	public String mainPlaylistKey;
	public String playlistKey;
	public String creativeKey;
	public String mediaKey;
	public String widgetName;
	public int width;
	public int height;
	public String flags;
	public int hashCode;
	
	public MediaReportEntryKey(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName, int width, int height, String flags) {
		init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, widgetName, width, height, flags);
	}
	
	/**
	 * Returns 0 for null and String.hashCode otherwise.
	 */
	public static int hashCode(String str) {
		if (str == null) {
			return 0;
		}
		if (str instanceof String) {
			return str.hashCode();
		}
		int h = 0;
		for (int i = 0; i < str.length(); )
			h = h * 31 + str.charAt(i++);
		return h;		
	}

	@Override
	public String getScreenKey() {
		return screenKey;
	}
	
	@Override
	public String getMainPlaylistKey() {
		return mainPlaylistKey;
	}
	
	@Override
	public String getPlaylistKey() {
		return playlistKey;
	}
	
	@Override
	public String getCreativeKey() {
		return creativeKey;
	}
	
	@Override
	public String getMediaKey() {
		return mediaKey;
	}
	
	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public int getHeight() {
		return height;
	}
	
	@Override
	public String getWidgetName() {
		return widgetName;
	}
	
	@Override
	public String getFlags() {
		return flags;
	}

	@Override
	public void init(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String widgetName,
			int width, int height, String flags) {
		this.screenKey = screenKey;
		this.mainPlaylistKey = mainPlaylistKey;
		this.creativeKey = creativeKey;
		this.width = width;
		this.height = height;
		// The hash is the XOR of every field's hash after substitution; XOR ignores order, so
		// width 1920 with height 1080 hashes like the swapped pair, and equals tells them apart.
		hashCode = hashCode(screenKey) ^ hashCode(mainPlaylistKey) ^ hashCode(creativeKey) ^ width ^ height;

		// A playlist equal to the main playlist or null is stored as "-", so playlists ("a","a")
		// and ("a",null) give equal keys and their entries merge in add.
		if (StringUtils.equals(mainPlaylistKey, playlistKey) || playlistKey == null) {
			this.playlistKey = "-";
			hashCode ^= MINUS_HASH;
		} else {
			this.playlistKey = playlistKey;
			hashCode ^= hashCode(this.playlistKey);
		}
		if (mediaKey == null) {
			this.mediaKey = "-";
			hashCode ^= MINUS_HASH;
		} else {
			this.mediaKey = mediaKey;
			hashCode ^= hashCode(this.mediaKey);
		}
		if (widgetName == null) {
			this.widgetName = "";
			hashCode ^= EMPTY_HASH;
		} else {
			this.widgetName = widgetName;
			hashCode ^= hashCode(this.widgetName);
		}
		if (flags== null) {
			this.flags = "";
			hashCode ^= EMPTY_HASH;
		} else {
			this.flags = flags;
			hashCode ^= hashCode(this.flags);
		}
	}

	public boolean superEquals(IMediaReportEntryKey key) {
		// Cached hashes are compared first as a quick reject; then each stored field, substituted
		// values included, is compared with StringUtil.equal.
		if (key.hashCode() != hashCode()) {
			return false;
		}
		return width == key.getWidth() && height == key.getHeight() &&
				StringUtil.equal(screenKey, key.getScreenKey()) &&
				StringUtil.equal(mainPlaylistKey, key.getMainPlaylistKey()) &&
				StringUtil.equal(playlistKey, key.getPlaylistKey()) &&
				StringUtil.equal(creativeKey, key.getCreativeKey()) &&
				StringUtil.equal(mediaKey, key.getMediaKey()) &&
				StringUtil.equal(widgetName, key.getWidgetName()) &&
				StringUtil.equal(flags, key.getFlags());
	}
			
	@Override
	public boolean equals(Object other) {
		if (other != null && other.getClass() == getClass()) { // the same class (dynamic one)
			if (other == this) {
				return true;
			}
			return superEquals((MediaReportEntryKey)other);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
	
	@Override
	public IMediaReportEntryKey cloneKey() {
		try {
			// Shallow copy of immutable strings and ints; init replaces fields rather than
			// changing them, so re-initialising the copy leaves this key unchanged.
			return (IMediaReportEntryKey)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		sw.write(getClass().getName());
		sw.write("{");
		sw.write("screenKey=" + screenKey); sw.write(";");
		sw.write("mainPlaylistKey=" + mainPlaylistKey); sw.write(";");
		sw.write("playlistKey=" + playlistKey); sw.write(";");
		sw.write("creativeKey=" + creativeKey); sw.write(";");
		sw.write("mediaKey=" + mediaKey); sw.write(";");
		sw.write("width=" + width); sw.write(";");
		sw.write("height=" + height); sw.write(";");
		sw.write("flags=" + flags); sw.write(";");
		sw.write("hashCode=" + hashCode);
		sw.write("}");
		return sw.toString().replace('\n', ' ');
	}
}
