/*
 * Chooses the next playlist item to play by walking the list in a ring from the current index. It
 * skips items that may not play now or play only on an event, and falls back to an empty-screen
 * item when nothing else qualifies. A one-shot trigger can take priority over the rotation. seekTo
 * and skipBackward move the index so that the following nextItem call lands on a chosen item.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for selection of Playlist Items for playing
 *
 */
public class PlaylistItemRotator {

	public static final String EMPTY_SCREEN_EVENT = "SCREEN:EMPTY";
	final List<PlaylistItem<?>> playlistItems;
	/**
	 * Maps a playlist key to a position. getPlaylistIndex accepts only positive values from it.
	 */
	final Map<String, Integer> playlistKeyToIndex;
	/**
	 * -1 means nothing is selected. nextItem then starts its scan at index 0.
	 */
	int currentItemIndex = -1;
	PlaylistItem<?> currentItem = null;
	PlaylistItemTrigger currentItemTrigger;
	/**
	 * Set by nextItem when its scan reaches or wraps to index 0.
	 */
	boolean roundFinished = false;
    /**
     * A pending trigger, consumed once by nextItem. currentItemTrigger holds the trigger, if any,
     * that chose the current item.
     */
    PlaylistItemTrigger playlistItemTrigger = null;

	public PlaylistItemRotator(List<PlaylistItem<?>> playlistItems, Map<String, Integer> playlistKeyToIndex) {
		this.playlistItems = playlistItems;
		this.playlistKeyToIndex = playlistKeyToIndex;
	}

	public int getPlaylistIndex() {
		if (currentItem != null) {
			Integer playlistIndex = playlistKeyToIndex.get(currentItem.getPlaylistKey());
			// A mapped index of 0 is treated like a missing one and gives -1.
			if (playlistIndex != null && playlistIndex > 0) {
				return playlistIndex;
			}
		}
		return -1;
	}

	public void reset() {
		currentItemIndex = -1;
		setCurrentItem(null);
		roundFinished = false;
	}

	/**
	 * reset item to previous state that is consequent call to nextItem() will return this item
	 */
	public void skipBackward() {
		if (!playlistItems.isEmpty()) {
			// Two steps back, because nextItem advances by one. From index 0 in a list of 5 this
			// gives 3, and nextItem then plays 4, the item before 0. In a one-item list, -2+1 is
			// clamped to 0 and nextItem wraps back to 0.
			int prevItemIndex = (currentItemIndex - 1) - 1; 
			if (prevItemIndex < 0) {
				prevItemIndex += playlistItems.size();
			}
			if (prevItemIndex < 0){
				prevItemIndex = 0;
			}
			currentItemIndex = prevItemIndex;
			setCurrentItem(playlistItems.get(prevItemIndex));
		}
	}

	public void nextItem() {
		// A trigger item plays without moving currentItemIndex, so the rotation resumes from where
		// it was.
		if (assignFromTrigger()) {
			return;
		}
		int size = playlistItems.size();
		int nextItemIndex = (currentItemIndex + 1 >= size) ? 0 : (currentItemIndex + 1);
		boolean foundItem = false;
		roundFinished = false;
		// Checks at most size items. With 4 items and current index 2, it looks at 3, then 0
		// (which sets roundFinished), then 1 and 2.
		for (int i = 0; i < size; i++) {
			nextItemIndex = nextItemIndex >= size ? 0 : nextItemIndex;
			if (nextItemIndex == 0) {
                roundFinished = true;
            }
			PlaylistItem<?> item = playlistItems.get(nextItemIndex);
			if (item.isAllowedToPlay() && !item.getPlayOnlyOnEvent()) {
                foundItem = true;
                break;
            }
			nextItemIndex++;
		}
		if (!foundItem){
			// No break, so the last allowed empty-screen item in the list wins.
			for (int i = 0; i < size; i++) {
				PlaylistItem<?> item = playlistItems.get(i);
				if (item.getEventTypesList().contains(EMPTY_SCREEN_EVENT) && item.isAllowedToPlay()) {
					nextItemIndex = i;
					foundItem = true;
				}
			}
		}
		// When nothing qualifies, the index resets to -1 and the current item to null.
		currentItemIndex = foundItem ? nextItemIndex : -1;
		if (foundItem) {
			setCurrentItem(playlistItems.get(nextItemIndex));
		} else {
			setCurrentItem(null);
		}
	}

	private boolean assignFromTrigger() {
		if (playlistItemTrigger != null && playlistItemTrigger.getPlaylistItem() != null &&
				!playlistItemTrigger.isTriggered() && playlistItems.size() > 0) {
			PlaylistItem<?> item = playlistItemTrigger.getPlaylistItem();
			if (item.isAllowedToPlay()) {
				playlistItemTrigger.setTriggered(true);
				setCurrentItem(item, playlistItemTrigger);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public boolean seekTo(String playlistKey, String creativeKey) {
		int size = playlistItems.size();
		for (int i = 0; i < size; i++) {
			PlaylistItem<?> item = playlistItems.get(i);
			if (StringUtils.equals(playlistKey, item.getPlaylistKey()) &&
					StringUtils.equals(creativeKey, item.getCreativeKey())) {
				// The current item is left unchanged; only the index moves. From i 0 in 3 items,
				// the index becomes 2 and nextItem wraps to 0.
				currentItemIndex = i - 1; // next item is sought item
				if (currentItemIndex < 0) {
					currentItemIndex = size - 1;
				}
				return true;
			}

		}
		return false;
	}

	public int getItemIndex() {
		return currentItemIndex;
	}

	public PlaylistItem<?> getItem() {
		return currentItem;
	}

	public PlaylistItemTrigger getItemTrigger() {
		return currentItemTrigger;
	}

	public boolean isRoundFinished() {
		return roundFinished;
	}

	public PlaylistItemTrigger getPlaylistItemTrigger() {
		return playlistItemTrigger;
	}

	public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
		this.playlistItemTrigger = playlistItemTrigger;
	}

	public String logItems() {
		return logItems(new StringBuilder()).toString();
	}

	/**
	 * log items information
	 */
	public StringBuilder logItems(StringBuilder builder) {
		// Allowed items are listed first, then blocked ones, each under its own heading.
		StringBuilder active = new StringBuilder("active items\n");
		StringBuilder inactive = new StringBuilder("inactive items\n");
		for (PlaylistItem<?> item : playlistItems) {
			if (item.isAllowedToPlay()) {
				active.append(item.formatItemLog()).append("\n");
			} else {
				inactive.append(item.formatItemLog()).append("\n");
			}
		}

		builder.append("playlist items:\n").append(active).append(inactive);

		return builder;
	}

	private void setCurrentItem(PlaylistItem<?> item) {
		setCurrentItem(item, null);
	}

	private void setCurrentItem(PlaylistItem<?> item, PlaylistItemTrigger trigger) {
		this.currentItem = item;
		this.currentItemTrigger = trigger;
	}
}
