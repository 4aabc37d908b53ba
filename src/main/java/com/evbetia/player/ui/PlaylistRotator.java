package com.evbetia.player.ui;

import com.evbetia.player.app.audience.AudienceStatus;
import com.evbetia.player.model.PlaylistItemsModel;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controls playing of all playlists for a channel
 * according to breakpoint interval and channel time slots.
 */
public class PlaylistRotator {
	List<PlaylistItemRotator> items = new ArrayList<PlaylistItemRotator>();
	
	PlaylistItemRotator currentItem;

	boolean roundFinished = false;

	/**
	 * Total time of all commercial blocks played during single loop of the channel.
	 * If it's more than 12 hours, it is halved.
	 */
	long totalPlayTime = 0;
	final long totalChannelTime;

	final long breakpointInterval;

	public PlaylistRotator(PlaylistModel rotatorModel) {
		breakpointInterval = rotatorModel.getBreakpointInterval();
		// With one playlist or none, totalChannelTime stays 0. With several, it is the sum of
		// their channel times, e.g. 10000 + 30000 = 40000.
		if (rotatorModel.getPlaylists().size() > 1) {
			long totalTime = 0;
			for (PlaylistItemsModel item : rotatorModel.getPlaylists()) {
				totalTime += item.getChannelTime();
			}
			totalChannelTime = totalTime;
		} else {
			totalChannelTime = 0;
		}
		
		List<PlaylistItemsModel> list = rotatorModel.getPlaylists();
		for (int i = 0; i < list.size(); i++) {
			items.add(new PlaylistItemRotator(i, list.get(i), totalChannelTime));
		}
	}

	/**
	 * Resets logic to restart playback, but preserves models.
	 */
	public void reset() {
		roundFinished = false;
		totalPlayTime = 0;
		currentItem = null;
		for (PlaylistItemRotator item : items) {
			item.reset();
		}
	}
	
	public long getTotalPlayTime() {
		return totalPlayTime;
	}

	public long getTotalChannelTime() {
		return totalChannelTime;
	}

	/**
	 * Switches to next commercial block to playback.
	 * Final until new block is selected.
	 */
	public void nextItem(AudienceStatus audienceStatus) {
		roundFinished = false;
		PlaylistItemRotator slot = null;
		// With a single playlist no time slot check is made; that playlist always plays.
		if (items.size() > 1) {
			for (PlaylistItemRotator item : items) {
				// pick the first playlist that is behind its time slot and has an item
				if (item.isTimeslotUnderrun(totalPlayTime)) {
					boolean skipped = item.isSkipped();
					item.nextItem(audienceStatus);
					if (item.getItem() != null) {
						slot = item;
						if (skipped) {
							// A playlist picked after being skipped gets its play time set to its
							// share of channel time, e.g. totalPlayTime 60000 with slot 0.25 gives
							// 15000.
							item.setPlayTime((long)(totalPlayTime * item.getChannelTimeSlot()));
						}
						break;
					}
				}
			}
		} else if (!items.isEmpty()) {
			slot = items.get(0);
			slot.nextItem(audienceStatus);
		}
		// Stays null when no playlist is under its slot with an item to play; getItem() then
		// returns null.
		this.currentItem = slot;
		// Round completion is taken only from the first playlist.
		if (currentItem != null && currentItem == items.get(0)) {
			roundFinished = currentItem.isRoundFinished();
		}
		
	}
	
	/**
	 * Returns selected item.
	 * Valid unitl nextItem() is called.
	 */
	public PlaylistItem<?> getItem() {
		return currentItem != null ? currentItem.getItem() : null;
	}

	/**
	 * Returns selected item rotator.
	 * Valid unitl nextItem() is called.
	 */
	public PlaylistItemRotator getItemRotator() {
		return currentItem;
	}

	/**
	 * Adds playback time to the channel.
	 * If channel time reaches limit, it is halved.
	 * @param item if specified, time is added to the corresponding playlist item
	 */
	public void addPlayTime(long time, PlaylistItemRotator item) {
		// switch from 12 h playtime to 6 h
		if (totalPlayTime > 43200000L) {
			// Halving runs before the new time is added. For example, 43300000 becomes 21650000
			// and then time is added. Channel and playlist totals are halved together, so they
			// stay in proportion.
			halvePlayTime();
		}
		totalPlayTime += time;
		
		if (item != null) {
			item.addPlayTime(time);
		}
	}
	
	/**
	 * Reduces channel and playlist times twice.
	 */
	public void halvePlayTime() {
		totalPlayTime /= 2;
		for (PlaylistItemRotator item : items) {
			item.halvePlayTime();
		}
	}

	public boolean isRoundFinished() {
		return roundFinished;
	}

	public long getBreakpointInterval() {
		return breakpointInterval;
	}

	public List<PlaylistItemRotator> getRotatorItems() {
		// Read-only view of the same list, not a copy.
		return Collections.unmodifiableList(items);
	}

}
