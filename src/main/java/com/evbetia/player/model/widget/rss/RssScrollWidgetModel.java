/*
 * Turns an RSS feed into rolling text entries. On init, the feed URL is built from the format
 * template and a cache name is derived from it. An HTTP update handler is then installed that
 * downloads into that cache entry, carries the token data and reloads on the configured interval.
 * After each successful load, RssUpdatehandler reads the cached file under the cache manager's
 * read lock and parses up to the entry limit into TextEntryData. Only when the new list differs
 * from the current one does it swap the list in, prepare content and dispatch a content update.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.AddAuthorizationTokenHandlerKt;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.xml.sax.SAXException;

public class RssScrollWidgetModel extends RollingTextWidgetModel<RssScrollWidgetModel> {
	@Expose
	private RssFormatData rssFormat = new RssFormatData();
	
	@Expose
	private TokenData rssTokenData;
	
	String url;
	String cacheName = null;

	@Expose
	private List<TextEntryData> textEntries = CollectionsUtil.newArrayList();
	
	/**
	 * One parser instance is handed to RssReader on every parse, so each reload reuses it.
	 */
	RssDateParser dateParser = new RssDateParser();
	
	public synchronized List<TextEntryData> getEntries() {
		return textEntries;
	}
	
	/**
	 * Compares the new list with the current one by equals. On a difference it swaps the reference
	 * and prepares content, and it returns whether anything changed so the caller can decide to
	 * dispatch an update.
	 */
	private boolean setEntries( List<TextEntryData> entries ) {
		boolean changed = !ObjectUtils.equals(getEntries(), entries);
		if ( changed ) {
			textEntries = entries;
			
			prepareContent(entries, true);
		}
		
		return changed;
	}
	
	@Override
	public void init(int order) {
		super.init(order);
		
		// Setup runs only while no handler is set, so a later init keeps the existing URL, cache
		// name and handler.
		if ( getUpdateHandler() == null ) {
			url = evaluateTemplate(rssFormat.url, null, null).toString();
			// The prefixed cache name is the key loadRss uses to find this feed's downloaded file
			// again.
			cacheName = "rss." + HttpBinaryUpdateHandler.createCacheName(url);
			
			HttpBinaryUpdateHandler<RssScrollWidgetModel> updateHandler = new HttpBinaryUpdateHandler<>(this, url, cacheName, true, null);

			AddAuthorizationTokenHandlerKt.addAuthorizationToken(updateHandler, rssTokenData);
			
			setUpdateHandler(updateHandler);
			setUpdateInterval(getReloadIntervalMs());
			updateHandler.setRetryDownloadsEnabled(false);
			
			updateHandler.setOnLoadSuccessHandler(new RssUpdatehandler());
		}
	}
	
	private int getReloadIntervalMs() {
		// The configured interval is in minutes: for example, 5 gives 5 * 60 * 1000 = 300000 ms.
		return rssFormat.reloadInterval * 60 * 1000;
	}
	
	private void updateRss() {
		List<TextEntryData> entries = loadRss();
		// A null list means parsing failed and was already reported, so the current entries stay
		// on screen.
		if ( entries == null ) {
			return;
		}
		if ( setEntries(entries) ) {
			dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
		} else {
			if ( isLogDebug() ) {
				logDebug("rss '" + url + "' not changed");
			}
		}
	}
	
	private List<TextEntryData> loadRss() {
		// The read lock is taken before the file is fetched and released in finally, so it is
		// released on every outcome, including parse errors.
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		
		List<TextEntryData> entries = null;
		
		try {
			File file = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);
			entries = parseRss(file);
		} catch ( Throwable ex ) {
			logError("error parsing rss", ex);
			dispatchFailure("error parsing rss", ex);
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
		
		return entries;
	}
	
	private List<TextEntryData> parseRss( File file ) throws SAXException, IOException {
		List<TextEntryData> entries = new ArrayList<>();
		
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		
		try {
			logDebug("parsing rss from " + rssFormat.url );
			
			int maxItemsToRead = rssFormat.maxEntryCount;
			
			// A zero or negative limit falls back to 10 items, which serves both as the reader's
			// limit and as the loop bound.
			if ( maxItemsToRead <= 0 ) {
				maxItemsToRead = 10;
			}
			
			RssFeed feed = RssReader.read(in, maxItemsToRead, dateParser);
			
			List<RssItem> rssItems = feed.getRssItems();
			
			// The loop is bounded again by the limit, so a feed returning 15 items with a limit of
			// 10 yields 10 entries.
			for (int i = 0, cnt = Math.min(feed.getRssItems().size(), maxItemsToRead); i < cnt; i++) {
				RssItem rssItem = rssItems.get(i);
				
				TextEntryData entry = new TextEntryData();
				
				entry.id = rssItem.getId();
				entry.date = rssItem.getPubDate();
				
				entry.title = rssFormat.formatRssTitle(rssItem);
				entry.text = rssFormat.formatRssText(rssItem);
				
				entries.add(entry);
			}  
			
			if ( isLogDebug() ) {
				logDebug("done parsing rss from " + rssFormat.url);
			}
		} finally {
			in.close();
		}
		
		return entries;
	}
	
	/**
	 * The update handler calls this after a successful download. It ignores the cache and error
	 * flags and always reparses the cached file.
	 */
	public static class RssUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssScrollWidgetModel> {

		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<RssScrollWidgetModel> updateHandler, boolean fromCacheOnly, boolean onErrorFall) throws UpdateException {
			RssScrollWidgetModel model = updateHandler.getModel();
			
			model.updateRss();
		}
		
	}
}
