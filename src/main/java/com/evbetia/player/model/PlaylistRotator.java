/*
 * Flattens all playlists of a screen into one immutable item list and passes every navigation call
 * to a single PlaylistItemRotator built over it. The rotator also gets a map from each playlist
 * key to that playlist's position in the screen's list.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rotates the items of all playlists of a screen, playlist after playlist, through one
 * {@link PlaylistItemRotator}; each item's own and its playlist's schedule decide whether it plays.
 */
public class PlaylistRotator {
	private final List<PlaylistItem<?>> playlistItems;
	private final PlaylistItemRotator itemRotator;

	public PlaylistRotator(ScreenModel screen) {
		List<PlaylistItem<?>> items = new ArrayList<>();
		Map<String, Integer> playlistKeyToIndex = new HashMap<>();
		List<PlaylistModel> playlists = screen.getPlaylists();
		for (int i = 0; i < playlists.size(); i++) {
			PlaylistModel playlist = playlists.get(i);
			// When a playlist key repeats, the first playlist's index wins; for example, keys [A,
			// B, A] map A to 0 and B to 1.
			if (!playlistKeyToIndex.containsKey(playlist.getPlaylistKey())) {
				playlistKeyToIndex.put(playlist.getPlaylistKey(), i);
			}
			// Items are appended in playlist order, so every item of playlist 0 comes before those
			// of playlist 1, and so on.
			items.addAll(playlist.getPlaylistItems());
		}
		// Made read-only before it is shared with the rotator and with callers of
		// getPlaylistItems.
		this.playlistItems = Collections.unmodifiableList(items);
		this.itemRotator = new PlaylistItemRotator(playlistItems, playlistKeyToIndex);
	}

	public PlaylistItemRotator getItemRotator() {
		return itemRotator;
	}

	public List<PlaylistItem<?>> getPlaylistItems() {
		return playlistItems;
	}

	public void nextItem() {
		itemRotator.nextItem();
	}

	public PlaylistItem<?> getItem() {
		return itemRotator.getItem();
	}

	public boolean isRoundFinished() {
		return itemRotator.isRoundFinished();
	}

	/**
	 * Positions the rotator so that the next item is the given one.
	 */
	public boolean seekTo(String playlistKey, String creativeKey) {
		return itemRotator.seekTo(playlistKey, creativeKey);
	}

	public void reset() {
		itemRotator.reset();
	}

	public void skipBackward() {
		itemRotator.skipBackward();
	}

	public PlaylistItemTrigger getPlaylistItemTrigger() {
		return itemRotator.getPlaylistItemTrigger();
	}

	public void setPlaylistItemTrigger(PlaylistItemTrigger trigger) {
		itemRotator.setPlaylistItemTrigger(trigger);
	}

	public String getItemsLog() {
		return itemRotator.logItems();
	}
}
