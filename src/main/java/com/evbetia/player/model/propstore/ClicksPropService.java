/*
 * Exposes aggregated click counts as a ValueTree registered under the "CLICKS" root. Each name
 * looked up in that tree is recorded. Recording a new name rebuilds the analytics URL with all
 * known names and replaces the HTTP update handler that polls it. A successful response is parsed
 * as a JSON object and written into the tree. Names that have no data yet read as 0.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ClicksPropService extends ModelElement<ClicksPropService> {

	private static final String AGGREGATED_CLICKS_PATH = "/api/aggregatedClicks";
	private final IAppContext appContext;

	public static final String CLICKS_ROOT_NAME = "CLICKS";

	private final String screenKey;
	private final Set<String> aggregateClicksNames = new TreeSet<>();

	/**
	 * Every child lookup registers its key for fetching and creates a 0-valued node if none
	 * exists, so expressions reading an unfetched count get 0 instead of a missing value.
	 */
	private final ValueTree properties = new ValueTree() {
		@Override
		public ValueNode getChild(String key) {
			addAggregateClicksName(key);
			ValueNode child = super.getChild(key);
			if (child != null) return child;
			child = new ValueNode();
			child.setValue(0);
			setChild(key, child);
			return child;
		}

        @Override
        public boolean hasChild(String key) {
            // Any key is reported as present, so every name a caller checks is also registered for
            // fetching.
            addAggregateClicksName(key);
            return true;
        }
	};

	public ClicksPropService(IAppContext appContext, String screenKey, Map<String, ValueTree> propertyRoots) {
		this.appContext = appContext;
		this.screenKey = screenKey;
		// The caller's root map is changed here to expose this tree under "CLICKS".
		propertyRoots.put(CLICKS_ROOT_NAME, properties);
	}

	public void addAggregateClicksName(String name) {
		// The TreeSet makes repeat names a no-op and keeps names sorted, so the same set of names
		// always builds the same URL and cache name.
		if (aggregateClicksNames.contains(name)) return;
		aggregateClicksNames.add(name);
		String url = buildUrl();

		if (getUpdateHandler() != null) {
			// The old handler is stopped before it is replaced, so only one handler polls, and its
			// URL covers every name.
			getUpdateHandler().deactivateUpdate();
			getUpdateHandler().terminate();
		}
		// The cache name is derived from the full URL, so each distinct name set gets its own
		// cache entry.
		setUpdateHandler(new ClicksUpdateHandler(this, url, "clicks." + HttpBinaryUpdateHandler.createCacheName(url) + ".json"));
		setUpdateInterval(appContext.getSharedStore().getTotalClicksUpdateInterval());
		activateUpdate();
	}

	private String buildUrl() {
		StringBuilder sb = new StringBuilder(appContext.getAnalyticsServerUrl());
		sb.append(AGGREGATED_CLICKS_PATH);
		sb.append("?screenKey=").append(screenKey);
		for (String name: aggregateClicksNames) {
			try {
				// Each name is URL-encoded as UTF-8, e.g. "a b" becomes "a+b".
				sb.append("&aggregateNames=").append(URLEncoder.encode(name, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				//should not happen
			}
		}
		return sb.toString();
	}


	public class ClicksUpdateHandler extends HttpUpdateHandler<ClicksPropService> {

		public ClicksUpdateHandler(ClicksPropService source, String urlString, String cacheName) {
			super(source, urlString, cacheName);
		}

		@Override
		public void onLoadSuccess(String content) throws UpdateException {
			try {
				// Error suppression is off while the parse is tried and turned back on if parsing
				// or applying the data fails.
				properties.setSupressErrors(false);
				JsonElement el = new JsonParser().parse(content);
				setData(el.getAsJsonObject());
			} catch (Exception e) {
				dispatchFailure("Click counts fetching has failed",e);
				properties.setSupressErrors(true);
			}
		}
	}

	private void setData(JsonObject data) throws Exception {
		// The JSON is written under the tree's write lock, and changes are committed only after
		// the lock is released.
		properties.lockWrite();
		try {
			properties.setJson(data);
		} finally {
			properties.unlockWrite();
		}
		properties.commitChanges();
	}

}
