package com.evbetia.player.ui;

import com.evbetia.player.app.audience.AudienceStatus;
import com.evbetia.player.model.PlaylistItemsModel;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlaylistItemRotator {

	/**
	 * -1 means no item is chosen yet, so the next nextItem call starts its scan at index 0.
	 */
	int currentItemIndex = -1;
	PlaylistItem<?> currentItem = null;
	boolean roundFinished = false;
	boolean skipped = false;

	long playlistTotalTime = 0;
	
	final long channelTime;
	
	final float channelTimeSlot;
	
	final int playlistIndex;

	final List<PlaylistItem<?>> playlistItems;
	
	
	public PlaylistItemRotator(int playlistIndex, PlaylistItemsModel playlistItemsModel, long totalChannelTime) {
		playlistItems = playlistItemsModel.getPlaylistItems();
		channelTime = playlistItemsModel.getChannelTime();
		
		if (totalChannelTime > 0) {
			// Fraction of the channel this playlist owns. For example, channelTime 30 of a total
			// of 120 gives 0.25. A non-positive total gives this playlist the whole channel.
			channelTimeSlot = ((float)channelTime) / totalChannelTime;
		}
		else {
			channelTimeSlot = 1f;
		}
		
		this.playlistIndex = playlistIndex;
	}
	
	/**
	 * Returns index of playlist of this items rotator
	 */
	public int getPlaylistIndex() {
		return playlistIndex;
	}
	
	/**
	 * Returns fraction of whole channel time that
	 * belongs to this rotator
	 */
	public float getChannelTimeSlot() {
		return channelTimeSlot;
	}
	
	/**
	 * Returns if rotator has less playtime than it has to 
	 * gain according to it's set channel slot
	 */
	public boolean isTimeslotUnderrun(long totalTime) {
		// Equality still counts as underrun. For example, totalTime 1000 with slot 0.25 is an
		// underrun while playlistTotalTime is at most 250.
		return playlistTotalTime <= Math.ceil(totalTime * channelTimeSlot);
	}
	
	/**
	 * Adds time spent on this rotator's playlist to rotator's time
	 */
	public void addPlayTime(long playTime) {
		playlistTotalTime += playTime;
	}

	/**
	 * Sets total time spent on this rotator's playlist
	 */
	public void setPlayTime(long playTime) {
		playlistTotalTime = playTime;
	}
	
	/**
	 * Cuts time spent on this rotator's playlist by half
	 */
	public void halvePlayTime() {
		// Integer division, so 7 becomes 3.
		playlistTotalTime /= 2;
	}
	
	/**
	 * Returns channel time of this playlist
	 */
	public long getChannelTime() {
		return channelTime;
	}
	
	/**
	 * Returns total time that this playlist totally spent playing
	 */
	public long getTotalTime() {
		return playlistTotalTime;
	}
	
	/**
	 * skipped keeps its value here.
	 */
	public void reset() {
		currentItemIndex = -1;
		playlistTotalTime = 0;
		currentItem = null;
		roundFinished = false;
	}

	public void nextItem(AudienceStatus audienceStatus) {
		int size = playlistItems.size();
		// Wraps to 0 after the last item.
		int idx = currentItemIndex + 1 >= size ? 0 : currentItemIndex+1;
		int sidx;
		PlaylistItem<?> item = null;
		boolean hasItemToPlay = false;
		
		roundFinished = false;
		if (audienceStatus.hasAudience() && size > 0) {
			// round robin to find audience target for active media
			sidx = Math.abs(currentItemIndex);
			for (int aidx = (sidx+1) % size; aidx != sidx % size; aidx = (aidx+1) % size) {
				if (playlistItems.get(aidx).audience != null &&
					playlistItems.get(aidx).audience.isMatches(audienceStatus)) {
					item = playlistItems.get(aidx);
					if (!item.isAllowedToPlay()) {
						item = null;
					}
					else {
						currentItem = item;
						currentItemIndex = aidx;
						skipped = false;
						break;
					}
				}
			}
			// if audience isn't matching for next item -- keeping current
			if (item == null && currentItemIndex >= 0 && 
					playlistItems.get(currentItemIndex).audience != null &&
					playlistItems.get(currentItemIndex).audience.isMatches(audienceStatus)) {
				item = playlistItems.get(currentItemIndex);
				currentItem = item;
				skipped = false;
			}
		}
		if (item == null) {
			// Scans at most size items from idx, wrapping at the end. roundFinished is set
			// whenever the scan reaches index 0. For example, with 3 items and current index 2,
			// idx is 0 and the round is finished.
			for(int i=0; i<size; i++) {
				if (idx >= size) {
					idx = 0;
				}
				if (idx == 0) {
					roundFinished = true;
				}
				if  (playlistItems.get(idx).isAllowedToPlay()) {
					hasItemToPlay = true;
					break;
				}
				idx++;
			}
			// If no item is allowed to play, the index drops back to -1. The block below then
			// clears currentItem and marks the call skipped.
			currentItemIndex = hasItemToPlay ? idx : -1;
			
			if (currentItemIndex >= 0) {
				currentItem = playlistItems.get(currentItemIndex);
				skipped = false;
			}
		}
		if (currentItemIndex < 0) {
			currentItem = null;
			skipped = true;
		}
	}

	public boolean seekTo(String playlistKey, String itemKey) {
		boolean res = false;
		int size = playlistItems.size();
		for (int i = 0; i < size; i++) {
			PlaylistItem<?> item = playlistItems.get(i);
			if (StringUtils.equals(playlistKey,  item.getPlaylistKey()) && StringUtils.equals(itemKey,  item.getKey())) {
				// Stops one before the match so the next nextItem call lands on it. A match at 0
				// wraps to the last index, so with 4 items the index becomes 3 and the next item
				// is index 0. If nothing matches, the position is unchanged and false is returned.
				currentItemIndex = i-1;
				if (currentItemIndex < 0) {
					currentItemIndex = size - 1;
				}
				res = true;
				break;
			}
		}
		return res;
	}
	
	public int getItemIndex() {
		return currentItemIndex;
	}
	
	public PlaylistItem<?> getItem() {
		return currentItem;
	}

	public boolean isRoundFinished() {
		return roundFinished;
	}
	
	public boolean isSkipped() {
		return skipped;
	}

}
