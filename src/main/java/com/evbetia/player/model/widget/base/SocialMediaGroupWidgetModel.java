/*
 * Turns a list of social post data into child widgets, each cloned from a template that init
 * builds from the group's configured children. updateMediaWidgets matches posts by id. It keeps
 * fully loaded widgets with refreshed data, rebuilds the ones not yet loaded and terminates those
 * that are gone. The collection is swapped and old cache entries are cleaned only when something
 * was created or removed. Loading status combines the base group, the isWidgetsLoadComplete flag
 * and the collection. init must run first, because it creates the template and the collection.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SocialMediaGroupWidgetModel<Model extends SocialMediaGroupWidgetModel<Model>> extends GroupWidgetModelBase<Model>{
	public static final int FREE_REFRESH_INTERVAL = 60;
	public static final int DEFAULT_REFRESH_INTERVAL = 60;
	
	@Expose	protected int maxEntries = 15;
	@Expose	protected int maxDays = 0;
	/**
	 * In seconds. init multiplies it by 1000, so 10 becomes 10,000 ms per item.
	 */
	@Expose	protected int itemDuration = 10;
	/**
	 * In milliseconds; getReloadIntervalMs falls back to one hour for values that are out of
	 * range.
	 */
	@Expose	protected long refreshInterval = 3600 * 1000;
	@Expose protected String orderBy;
	protected SocialMediaWidgetModel template;
	protected WebWidgetCollection mediaWidgets;
	String cacheDir;

	/**
	 * These flags are volatile, so a write on one thread is seen by the others.
	 */
	protected volatile boolean isWidgetsLoadComplete = false;
	/**
	 * Caches a true result of isLoadingElementsFinished until retryFailedDownloads clears it.
	 */
	private volatile boolean isLoadingChildrenFinished = false;

	@Override
	public void init(int order) {
		if (isInitialized()) return;
		// The configured children are taken off the group before super.init and given to the
		// template, so every cloned post widget carries them.
		List<WidgetModel<?>> baseChildren = new ArrayList<>(getChildren());
		setChildren(null);
		super.init(order);
		template = new SocialMediaWidgetModel();
		assignPropertiesTo(template);
		template.setChildren(baseChildren);

		cacheDir = getCachePrefix();
		mediaWidgets = new WebWidgetCollection(getLabelPrefix(), cacheDir, getOrder(), getItemDuration() * 1000);
		mediaWidgets.setSatisfyLoadCompleteCount(2);
	}
	
	public void updateMediaWidgets(List<ISocialData> items) {
		if (isTerminated()) return;

		List<WidgetModel<?>> oldMediaWidgets = mediaWidgets.copyItems();
		Map<String, SocialMediaWidgetModel> oldWidgetsById = new HashMap<>();
		
		// Every old widget is marked accessed, even when items is null, and then indexed by media
		// id.
		for ( WidgetModel<?> widgetModel : oldMediaWidgets) {
			widgetModel.markAccessed();
			SocialMediaWidgetModel socialWidget = (SocialMediaWidgetModel)widgetModel;
			oldWidgetsById.put(socialWidget.getMedia().getId(), socialWidget);
		}

		// A null list leaves the widgets and the load flag as they are.
		if (items == null)
			return;

		List<WidgetModel<?>> newItems = new ArrayList<>();
		int refreshedItems = 0;
		int index = 0;
		boolean newItemsLoaded = false;
		for(ISocialData item : items) {
			// Removing the match means the map ends up holding only the widgets that are absent
			// from the new list.
			SocialMediaWidgetModel retainedWidget = oldWidgetsById.remove(item.getId());
			// Only a fully loaded widget is reused. A partly loaded one is terminated and rebuilt,
			// and counted as refreshed.
			if (retainedWidget != null && retainedWidget.isCompletelyLoaded()) {
				retainedWidget.getMedia().assignSocialData(item);
				newItems.add(retainedWidget);
				retainedWidget.markAccessed();
			} else {
				if (retainedWidget != null) {
					refreshedItems++;
					retainedWidget.deactivateUpdate();
					retainedWidget.terminate();
				}
				SocialMediaWidgetModel newItem = (SocialMediaWidgetModel) getTemplate().clone();
				newItem.setMedia(item, cacheDir);
				newItem.setParent(this);
				newItems.add(newItem);
				// The first two items take the group's order, and later ones take 1,000,000 plus
				// their index, so index 5 gets 1,000,005.
				newItem.init(index < 2 ? getOrder() : (1000000 + index));
				newItem.markAccessed();
				newItem.runUpdate();
				newItemsLoaded = true;
			}
			index++;
		}
		if (isLogDebug()) {
			int removedItems = oldWidgetsById.size();
			// Example: 5 old widgets, with 1 removed and 1 refreshed, leave 3 unchanged. A list of
			// 6 new items then counts 6 - 3 - 1 = 2 added.
			int unchangedItems = oldMediaWidgets.size() - removedItems - refreshedItems;
			int addedItems = newItems.size() - unchangedItems - refreshedItems;
			logTrace("social items update: " + addedItems + " added," + removedItems + " removed, " + unchangedItems + " retained " + refreshedItems + " refreshed");
		}
		
		for(SocialMediaWidgetModel widgetToRemove : oldWidgetsById.values()) {
			widgetToRemove.deactivateUpdate();
			widgetToRemove.terminate();
		}
		
		if (newItemsLoaded || !oldWidgetsById.isEmpty()) {
			// The collection is replaced only when at least one widget was created or removed.
			mediaWidgets.updateWidgetItems(newItems, false);
			if (isUpdateActive()) {
				mediaWidgets.activateUpdate();
			}
			isWidgetsLoadComplete = true;
			
			IContentCacheManager cacheManager = appContext.getCacheManager();
			// Cached files older than 20 minutes (1,200,000 ms) are cleaned from this group's
			// cache directory.
			long oldEntriesTimeMs = TimeProvider.currentTimeMillis() - 20 * 60 * 1000;
			cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir), oldEntriesTimeMs, false);
		}
		
		// This is set even when nothing changed, so an identical list still marks the widgets as
		// loaded.
		isWidgetsLoadComplete = true;
	}
	public String getItemId(WidgetModel<?> item) {
		SocialMediaWidgetModel socialItem = (SocialMediaWidgetModel)item;
		return socialItem.getMedia().getId();
	}
	public abstract String getCachePrefix();
	public abstract String getLabelPrefix();

	@Override
	public void resetFailedDownloads() {
		if (mediaWidgets != null)
			mediaWidgets.resetFailedDownloads();
	}
	@Override
	public boolean retryFailedDownloads() {
		boolean retried = super.retryFailedDownloads();

		// When the base group retried nothing, the collection is retried. Without a collection,
		// the call reports true.
		if (!retried) {
			if (mediaWidgets != null)
				retried = mediaWidgets.retryFailedDownloads();
			else
				retried = true;
		}
		
		// A successful retry clears the cached flag, so that it is worked out again.
		isLoadingChildrenFinished = isLoadingChildrenFinished && !retried;

		return retried;
	}
	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() &&
				isWidgetsLoadComplete && mediaWidgets != null && mediaWidgets.isCompletelyLoaded();
	}
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingInfo) {
		super.getLoadingElements(loadingInfo);
		
		if (mediaWidgets != null)
			mediaWidgets.getLoadingElements(loadingInfo);
	}
	@Override
	public boolean isLoadingElementsFinished() {
		// Before the widgets are loaded, this counts as finished only when the group has an error.
		// After that, it follows the collection, and a true result is kept.
		if (!isLoadingChildrenFinished) {
			if (!isWidgetsLoadComplete()) {
				isLoadingChildrenFinished = hasError();
			} else {
				isLoadingChildrenFinished = mediaWidgets.isLoadingElementsFinished();
			}
		}
		
		return isLoadingChildrenFinished;
	}
	@Override
	public void markAccessed() {
		if (mediaWidgets != null)
			mediaWidgets.markAccessed();
	}
	@Override
	public String getDisplayName() {
		return getLabelPrefix();
	}
	
	/**
	 * mediaWidgets is used here without a null check, so init must have run first.
	 */
	@Override
	public void activateUpdate() {
		mediaWidgets.activateUpdate();
		super.activateUpdate();
	}

	@Override
	public void activateUpdateIfExpired() {
		mediaWidgets.activateUpdateIfExpired();
		super.activateUpdateIfExpired();
	}
	@Override
	public void deactivateUpdate() {
		mediaWidgets.deactivateUpdate();
		super.deactivateUpdate();
	}

	public int getMaxEntries() {
		return maxEntries;
	}
	public int getMaxDays() {
		return maxDays;
	}
	public int getItemDuration() {
		return itemDuration;
	}
	public int getReloadIntervalMs() {
		// Values of zero or less, or above Integer.MAX_VALUE, give 3,600,000 ms.
		return (refreshInterval == 0 || refreshInterval < 0 || refreshInterval > Integer.MAX_VALUE) ? 3600*1000 : (int)refreshInterval;
	}
	public String getOrderBy() {
		return orderBy;
	}
	public SocialMediaWidgetModel getTemplate() {
		return template;
	}
	public boolean isWidgetsLoadComplete() {
		return isWidgetsLoadComplete;
	}
	public WidgetCollection getMediaWidgets() {
		return mediaWidgets;
	}

}
