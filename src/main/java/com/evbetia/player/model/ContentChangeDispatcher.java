/*
 * Keeps, per screen, the last-modified time of each content creative that listeners watch, and
 * uses it to run a conditional refresh over HTTP. Listeners register a creative key and a known
 * time in a ContentListenerMap. addScreenHeaders sends the oldest time known for each key, blended
 * with the persisted VolatileStore before the first completed exchange. processScreenHeaders reads
 * the server's answer, merges it with the listener times, persists the merged map and calls each
 * listener whose creative now has a newer time. isLoaded and isListenersChanged, shared by these
 * methods, decide whether a response without update data still needs that pass.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.store.VolatileStore;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ContentChangeDispatcher {

	public static int MAX_CONTENT_CREATIVES = 25;

	public interface ContentChangeListener {
		void onChange(String contentCreativeKey, Long lastModified);
	}

	/**
	 * Indexes listeners both by listener, where each listener has exactly one creative key, and by
	 * creative key, so that times can be grouped per creative for the request header.
	 */
	static class ContentListenerMap {
		static class ContentModifiedListenerEntry {
			public final ContentChangeListener listener;
			public final String creativeKey;
			private long lastModified;

			public ContentModifiedListenerEntry(ContentChangeListener listener, String contentCreativeKey, long lastModified) {
				this.listener = listener;
				this.creativeKey = contentCreativeKey;
				this.lastModified = lastModified;
			}
		}


		Map<ContentChangeListener, ContentModifiedListenerEntry> listeners = new HashMap<>();
		Map<String, Map<ContentChangeListener, Long>> listenersByCreative = new HashMap<>();

		public void addListener(ContentChangeListener listener, String creativeKey, long lastModified) {
			// Passing the new key keeps that key's bucket alive if it empties, so it is reused
			// below rather than dropped and recreated; a bucket for a different old key is removed
			// once empty.
			removeListener(listener, creativeKey);

			Map<ContentChangeListener, Long> creativeListeners = listenersByCreative.get(creativeKey);
			if (creativeListeners == null) {
				creativeListeners = new HashMap<>();
				listenersByCreative.put(creativeKey, creativeListeners);
			}
			creativeListeners.put(listener, lastModified);

			listeners.put(listener, new ContentModifiedListenerEntry(listener, creativeKey, lastModified));
		}

		private void removeListener(ContentChangeListener listener, String retainEmptyCreativeKey) {
			ContentModifiedListenerEntry entry = listeners.get(listener);
			if (entry != null) {
				listeners.remove(listener);
				Map<ContentChangeListener, Long> creativeListeners = listenersByCreative.get(entry.creativeKey);
				creativeListeners.remove(listener);
				if (creativeListeners.isEmpty() && !entry.creativeKey.equals(retainEmptyCreativeKey)) {
					listenersByCreative.remove(entry.creativeKey);
				}
			}
		}

		public void removeListener(ContentChangeListener listener) {
			removeListener(listener, null);
		}

		int getCreativeCount() {
			return listenersByCreative.size();
		}

		boolean isEmpty() {
			return listeners.isEmpty();
		}

		/**
		 * Builds one entry per creative holding the smallest time among its listeners, so the
		 * server reports any change the least up-to-date listener has not yet seen; for example,
		 * listeners at 100 and 80 on key a give a=80.
		 */
		Map<String, Long> getMinModifiedKeys() {
			Map<String, Long> result = new HashMap<>(listenersByCreative.size());
			for (Map.Entry<String, Map<ContentChangeListener, Long>> listenerEntry : listenersByCreative.entrySet()) {
				long minModified = Long.MAX_VALUE;
				for (long modified : listenerEntry.getValue().values()) {
					if (modified < minModified) {
						minModified = modified;
					}
				}
				// A bucket with no listeners leaves the minimum at Long.MAX_VALUE and is left out
				// of the result.
				if (minModified != Long.MAX_VALUE) {
					result.put(listenerEntry.getKey(), minModified);
				}
			}
			return result;
		}

		Collection<ContentModifiedListenerEntry> getListenerEntries() {
			return listeners.values();
		}

	}

	final ScreenPlayerModel player;

	ContentChangeDispatcher.ContentListenerMap listeners;

	boolean isLoaded = false;
	boolean isListenersChanged = true;

	final VolatileStore modifiedPreload;

	public ContentChangeDispatcher(ScreenPlayerModel player) {
		this.player = player;
		// The store name includes the player key, so each screen persists its times separately.
		this.modifiedPreload = new VolatileStore(player.getAppContext(), "screen." + player.getKey() + ".cntmod.vprop", true);
	}


	/**
	 * Add / change listener for content modified events
	 *
	 * @param listener           listener to notify
	 * @param contentCreativeKey creative key
	 * @param lastModified       last known modification of content referenced by the creative key
	 */
	public synchronized void addModifiedListener(ContentChangeListener listener, String contentCreativeKey, long lastModified) throws Exception {

		if (listeners == null) {
			listeners = new ContentListenerMap();
		}
		// Counts distinct creative keys, not listeners, so adding more listeners for a key already
		// present is not limited by this check.
		if (listeners.getCreativeCount() > MAX_CONTENT_CREATIVES) {
			throw new Exception("too many embedded or out of band creatives (limit: " + MAX_CONTENT_CREATIVES + ")");
		}

		listeners.addListener(listener, contentCreativeKey, lastModified);
		isListenersChanged = true;

	}

	/**
	 * Remove listener from the listeners map
	 *
	 * @param listener listener to detach
	 */
	public synchronized void removeModifiedListener(ContentChangeListener listener) {
		if (listeners != null) {
			listeners.removeListener(listener);
			isListenersChanged = true;
		}
	}

	private void appendHeaderContent(StringBuilder headerContent, String creativeKey, long lastModified) {
		headerContent.append(creativeKey).append("=").append(lastModified).append(",");
	}

	public synchronized void addScreenHeaders(HttpURLConnection connection) {

		Map<String, Long> minModified;

		if (listeners == null || listeners.isEmpty()) {
			minModified = new HashMap<>();
		} else {
			minModified = listeners.getMinModifiedKeys();
		}

		// Until a response has been processed, persisted times fill keys that have no listener
		// yet, and for shared keys the older value wins.
		if (!isLoaded) {
			// load from preload
			// keep the older of the preload and listener times
			for (String preloadKey : modifiedPreload.getAll().keySet()) {

				long preloadModified = modifiedPreload.getLong(preloadKey, 0);

				Long creativeModified = minModified.get(preloadKey);
				if (creativeModified == null || preloadModified < creativeModified) {
					minModified.put(preloadKey, preloadModified);
				}

			}
		}

		if (!minModified.isEmpty()) {

			StringBuilder headerContent = new StringBuilder();
			for (Map.Entry<String, Long> minModifiedEntry : minModified.entrySet()) {
				appendHeaderContent(headerContent, minModifiedEntry.getKey(), minModifiedEntry.getValue());
			}
			// Drops the trailing comma, so {a:5, b:7} becomes "a=5,b=7", with the order following
			// HashMap iteration.
			headerContent.setLength(headerContent.length() - 1);

			connection.addRequestProperty("Cr-Content-If-Updated-Since", headerContent.toString());
		}

	}

	private Map<String, Long> parseModHeaders(HttpURLConnection connection) {

		String error = connection.getHeaderField("Cr-Content-Last-Updated-Err");
		if (error != null) {
			player.dispatchWarning(error, new Exception("server error"));
		}

		String creativeKeys = connection.getHeaderField("Cr-Content-Last-Updated");
		if (StringUtils.isEmpty(creativeKeys)) {
			return null;
		}

		// Expects "key=time" pairs separated by commas; a pair that lacks "=" or has a non-numeric
		// time throws inside the try below and is only reported as a warning.
		String[] keyEntries = creativeKeys.split(",");
		if (keyEntries.length == 0) {
			return null;
		}

		Map<String, Long> creativeLastMod = new HashMap<>(keyEntries.length);
		for (String keyText : keyEntries) {
			String[] keyEntry = keyText.split("=");
			String key = keyEntry[0];
			try {
				Long lastMod = Long.parseLong(keyEntry[1]);
				creativeLastMod.put(key, lastMod);
			} catch (Exception ex) {
				player.dispatchWarning("invalid timestamp value in '" + keyText + "'", ex);
			}
		}

		return creativeLastMod;

	}

	public synchronized void processScreenHeaders(HttpURLConnection connection) {

		Collection<ContentListenerMap.ContentModifiedListenerEntry> listenerEntries;
		if (listeners != null) {
			listenerEntries = listeners.getListenerEntries();
		} else {
			listenerEntries = Collections.emptyList();
		}

		Map<String, Long> creativeLastMod = parseModHeaders(connection);
		if (creativeLastMod == null) {
			// With no update data the pass is skipped when already loaded and no listener changed,
			// or when not yet loaded and there are no listeners and nothing persisted; otherwise
			// it runs on listener times alone.
			if ((isLoaded || (listenerEntries.isEmpty() && modifiedPreload.isEmpty())) &&
					(!isLoaded || !isListenersChanged)) {
				return;
			}
			creativeLastMod = new HashMap<>(listenerEntries.size());
		}

		for (ContentListenerMap.ContentModifiedListenerEntry entry : listenerEntries) {
			Long modified = creativeLastMod.get(entry.creativeKey);
			// Keeps the larger of the server time and the listener's own time, so a missing or
			// older server value never lowers what is persisted.
			if (modified == null || (modified < entry.lastModified)) {
				creativeLastMod.put(entry.creativeKey, entry.lastModified);
			}
		}

		// The first completed pass hands the map to putAll and later passes hand it to assign.
		if (isLoaded) {
			modifiedPreload.assign(creativeLastMod);
		} else {
			modifiedPreload.putAll(creativeLastMod);
		}

		for (ContentListenerMap.ContentModifiedListenerEntry entry : listenerEntries) {
			Long modified = creativeLastMod.get(entry.creativeKey);
			// A listener fires only on a strictly newer time, and its entry is updated first, so
			// the same time never fires twice.
			if (modified != null && modified > entry.lastModified) {
				entry.lastModified = modified;
				entry.listener.onChange(entry.creativeKey, modified);
			}
		}

		isLoaded = true;
		isListenersChanged = false;
	}

	public synchronized long getModified(String contentCreativeKey, long defaultValue) {
		return modifiedPreload.getLong(contentCreativeKey, defaultValue);
	}

}
