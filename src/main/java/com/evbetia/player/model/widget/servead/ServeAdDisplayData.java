/*
 * Snapshot of the ad chosen for display: its fetch entry, its media, an optional skip reason and
 * two elapsed-time stamps. Long.MAX_VALUE in a time field marks it as unset, which hasFetchTime
 * checks. getSkipReason derives a readable reason from the fields in a fixed order and returns
 * null only when the ad can be shown. equals, hashCode and toString all cover the same five
 * fields.
 */
package com.evbetia.player.model.widget.servead;

import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.util.Objects;
import com.evbetia.player.util.time.TimeProvider;

public class ServeAdDisplayData {
	public final ServeAdFetchEntry entry;
	public final WebMedia<?> media;
	
	private final String loadSkipReason;
	public final long fetchElapsedTime;
	public final long popElapsedTime;
	
	public ServeAdDisplayData(ServeAdFetchEntry entry, WebMedia<?> media, String loadSkipReason, long fetchElapsedTime, long popElapsedTime) {
		super();
		this.entry = entry;
		this.media = media;
		this.loadSkipReason = loadSkipReason;
		this.fetchElapsedTime = fetchElapsedTime;
		this.popElapsedTime = popElapsedTime;
	}
	
	public ServeAdDisplayData(ServeAdDisplayData data) {
		this(data.entry, data.media, data.loadSkipReason, data.fetchElapsedTime, data.popElapsedTime);
	}
	
	public ServeAdDisplayData() {
		// Placeholder used before any ad is loaded: both times are unset, so hasFetchTime is
		// false.
		this(null, null, "initializing", Long.MAX_VALUE, Long.MAX_VALUE);
	}
	
	public ServeAdDisplayData(String loadSkipReason) {
		// Skip-only snapshot. The pop time is stamped now, so rotation waits from this moment,
		// while the fetch time stays unset so the snapshot never counts as expired.
		this(null, null, loadSkipReason, Long.MAX_VALUE, TimeProvider.elapsedRealtime());
	}
	
	public ServeAdFetchEntry getEntry() {
		return entry;
	}
	
	public WebMedia<?> getMedia() {
		return media;
	}
	
	/**
	 * Checks run in order: explicit skip reason, missing entry, missing media, then media state,
	 * and the first match wins. For example, media with no error, progress 40 and size 100 gives
	 * "no ad to display (media is not ready, 40 loaded  of 100)".
	 */
	public String getSkipReason() {
		if ( loadSkipReason != null ) {
			return String.format("no ad to display (%s)", loadSkipReason);
		}
		
		if ( entry == null ) {
			return String.format("no ad to display (%s)", "no data");
		}
		
		if ( media == null ) {
			return String.format("no ad to display (%s)", "no media");
		}
		
		if ( ! media.isCompletelyLoaded() || media.hasError() || media.getMedia() == null ) {
			String msg;
			if ( media.hasError() ) {
				msg = "media error " + media.getErrorText();
			} else {
				msg = "media is not ready";
				
				if ( media.getLoadProgress() > 0 ) {
					msg = msg + ", " + media.getLoadProgress() + " loaded ";
					
					if ( media.getLoadSize() > 0 ) {
						msg = msg + " of " + media.getLoadSize();
					}
				}
			}
			
			return String.format("no ad to display (%s)", msg);
		}
		
		return null;
	}
	
	/**
	 * Reports incomplete only when both entry and media exist and the media is still loading;
	 * snapshots without an entry or media count as complete.
	 */
	public boolean isLoadComplete() {
		if ( getEntry() != null && getMedia() != null && ! getMedia().isLoadComplete() ) {
			return false;
		}
		
		return true;
	}
	
	public boolean hasFetchTime() {
		return fetchElapsedTime < Long.MAX_VALUE;
	}
	
	public long getFetchElapsed() {
		return TimeProvider.elapsedDiff(fetchElapsedTime);
	}
	
	public long getPopElapsed() {
		return TimeProvider.elapsedDiff(popElapsedTime);
	}
	
	public String getLoadSkipReason() {
		return loadSkipReason;
	}
	
	@SuppressWarnings("nls")
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		ServeAdDisplayData that = (ServeAdDisplayData) o;
		
		if (popElapsedTime != that.popElapsedTime) {
			return false;
		}
		if (fetchElapsedTime != that.fetchElapsedTime) {
			return false;
		}
		if (!Objects.equal(entry, that.entry)) {
			return false;
		}
		if (!Objects.equal(media, that.media)) {
			return false;
		}
		return Objects.equal(loadSkipReason, that.loadSkipReason);
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(entry, media, popElapsedTime, fetchElapsedTime, loadSkipReason);
	}
	
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
			.add("entry", entry)
			.add("media", media)
			.add("popElapsedTime", popElapsedTime)
			.add("fetchElapsedTime", fetchElapsedTime)
			.add("loadSkipReason", loadSkipReason)
			.toString();
	}
}
