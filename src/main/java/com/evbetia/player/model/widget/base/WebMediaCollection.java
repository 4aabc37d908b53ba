/*
 * Keeps an ordered list of web media items, each identified by the url its IWebMedia view reports,
 * and hands that list to a ListWidgetModelIterator after each reconciling update. A new url list
 * or item list is matched against the current items by url: items whose url is still present are
 * reused in the new order, unseen urls get freshly initialized items, and items whose url
 * disappeared are deactivated and terminated. Init, access marking, listener registration and
 * termination are passed on to every current item. Load progress is judged against
 * satisfyLoadCompleteCount, so a subset of loaded items can count as enough. The item list is only
 * written inside synchronized methods.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Note to the developers: Please make sure that any appropriate changes done to this class
 * are reflected at {@link com.evbetia.player.model.widget.base.WebWidgetCollection}
 */
public class WebMediaCollection extends ModelElement<WebMediaCollection> {
    String labelPrefix;
    String cachePrefix;
    /**
     * Current items in playback order; the update methods swap in a new list as a whole, so
     * callers that need a stable view use copyItems.
     */
    List<WidgetModel<?>> mediaItems = new ArrayList<>();
    ListWidgetModelIterator iterator;
    /**
     * Url list last accepted by setUrls, or by updateMediaItems; setUrls and updateMediaItems with
     * updateUrls set compare the next list against it, and an unchanged list does nothing.
     */
    List<CharSequence> urls;
    /**
     * Order value passed to init of every item built by createMediaItem.
     */
    int order;
    /**
     * Threshold shared by isLoadingElementsFinished, isCompletelyLoaded and getLoadingElements.
     */
    int satisfyLoadCompleteCount = Integer.MAX_VALUE;

    /**
     * Resets and retries failed downloads across whatever items are current at the time of the
     * call.
     */
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    /**
     * Leaves both prefixes and the iterator null, so getIterator and getListIterator return null
     * for an instance built this way.
     */
    public WebMediaCollection() {

    }

    public WebMediaCollection(String labelPrefix, String cachePrefix, int order, int defaultDuration) {
        this.labelPrefix = labelPrefix;
        this.cachePrefix = cachePrefix;
        this.order = order;
        // The iterator gets defaultDuration here and is handed the item list after every update.
        this.iterator = new ListWidgetModelIterator(defaultDuration);
    }

    /**
     * @param satisfyLoadCompleteCount - 0 means no need for loading, N means finish after N loaded elements, {@link Integer#MAX_VALUE} means all must be loaded
     */
    public void setSatisfyLoadCompleteCount(int satisfyLoadCompleteCount) {
        this.satisfyLoadCompleteCount = satisfyLoadCompleteCount;
    }

    public int getSatisfyLoadCompleteCount() {
        return satisfyLoadCompleteCount;
    }

    /**
     * Same object as getListIterator, exposed through the interface type.
     */
    public IWidgetModelIterator getIterator() {
        return iterator;
    }

    public ListWidgetModelIterator getListIterator() {
        return iterator;
    }

    /**
     * Reconciles the items with a url list. The argument must not be null, since its size is read.
     * An equal list changes nothing; otherwise a copy is stored so later edits by the caller can't
     * affect the next comparison. Example: with items for a and b and the new list b, c, the b
     * item is reused, c is created through createMediaItem, a is deactivated and terminated, and
     * the result is b, c.
     */
    public synchronized void setUrls(List<CharSequence> urls) {
        if (!ObjectUtils.equals(this.urls, urls)) {
            if (isLogTrace()) logTrace("received " + urls.size() + " urls ");
            this.urls = new ArrayList<>(urls);
            // With no current items there is nothing to reuse or terminate, so each url simply
            // gets a new item.
            if (mediaItems.isEmpty()) {
                if (urls.isEmpty()) {
                    if (isLogTrace()) logTrace("url list is empty");
                } else {
                    if (isLogTrace()) logTrace("no previous urls, adding");
                    for (CharSequence url : urls) {
                        mediaItems.add(createMediaItem(url));
                    }
                }
            } else {
                // Existing items are indexed by url so each incoming url can claim its old item
                // without a scan.
                Map<CharSequence, WidgetModel<?>> itemByUrl = new HashMap<>(mediaItems.size());
                {
                    for (WidgetModel<?> mi : mediaItems) {
                        itemByUrl.put(getItemUrl(mi), mi);
                    }
                }
                List<WidgetModel<?>> newMediaItems = new ArrayList<>();
                int newCount = 0;
                for (CharSequence url : urls) {
                    // Uses remove rather than get. A url listed twice claims the old item only
                    // once and gets a new item the second time, and whatever is left in the map
                    // afterwards is exactly the set of dropped items.
                    WidgetModel<?> mi = itemByUrl.remove(url);
                    if (mi != null) {
                        newMediaItems.add(mi);
                    } else {
                        mi = createMediaItem(url);
                        newMediaItems.add(mi);
                        newCount++;
                    }
                }
                {
                    // items no longer listed are stopped and released
                    for (ModelElement element : itemByUrl.values()) {
                        element.deactivateUpdate();
                        element.terminate();
                    }
                }
                if (isLogTrace()) {
                    logTrace(newCount + " new urls, " + (mediaItems.size() - newCount) + " old urls");
                }
                mediaItems = newMediaItems;
            }
            // Runs on every changed list, including an empty one, so the iterator never keeps
            // stale items.
            iterator.setItems(mediaItems);
        }
    }

    /**
     * Puts newItem in place of the first item whose url matches its own, keeping its position;
     * with no match it is appended. A null url is compared as the empty string. The replaced item
     * is neither deactivated nor terminated.
     */
    public synchronized void replaceMediaItem(WidgetModel<?> newItem) {
        String id = getItemUrl(newItem) == null ? "" : getItemUrl(newItem).toString();
        for (int i = 0; i < mediaItems.size(); ++i) {
            WidgetModel<?> currentItem = mediaItems.get(i);
            if (id.equals(getItemUrl(currentItem))) {
                mediaItems.set(i, newItem);
                return;
            }
        }
        mediaItems.add(newItem);
    }

    /**
     * Replaces the media items with the given list. When {@code updateUrls} is set, items whose url
     * is already known are kept and only new ones are initialized; the rest are terminated.
     *
     * @param list
     */
    public synchronized void updateMediaItems(List<? extends WidgetModel<?>> list, boolean updateUrls) {
        // Urls are collected first so they can be stored or compared before any item is touched.
        List<CharSequence> urls = new ArrayList<>();
        for (WidgetModel<?> mi : list) {
            urls.add(getItemUrl(mi));
        }
        // Without updateUrls the given items replace the current ones as they are: nothing is
        // initialized, reused or terminated. The url list is still recorded, so a later
        // reconciling call compares against it.
        if (!updateUrls) {
            this.urls = urls;
            List<WidgetModel<?>> newMediaItems = new ArrayList<>();
            for (WidgetModel<?> mi : list) {
                newMediaItems.add(mi);
            }

            mediaItems = newMediaItems;
            iterator.setItems(newMediaItems, -1);
        } else {
            // An equal url list keeps the current items and ignores the supplied objects.
            if (!ObjectUtils.equals(this.urls, urls)) {
                if (isLogTrace()) logTrace("received " + urls.size() + " urls ");
                this.urls = urls;
                List<WidgetModel<?>> newMediaItems = new ArrayList<>();
                if (mediaItems.isEmpty()) {
                    if (urls.isEmpty()) {
                        if (isLogTrace()) logTrace("url list is empty");
                    } else {
                        if (isLogTrace()) logTrace("no previous urls, adding");
                        // Supplied items become this collection's own and are initialized with
                        // getOrder(), whereas setUrls builds its items itself.
                        for (WidgetModel<?> mi : list) {
                            newMediaItems.add(mi);
                            mi.init(getOrder());
                        }
                    }
                } else {
                    Map<CharSequence, WidgetModel<?>> itemByUrl = new HashMap<>(mediaItems.size());
                    {
                        for (WidgetModel<?> mi : mediaItems) {
                            itemByUrl.put(getItemUrl(mi), mi);
                        }
                    }
                    int newCount = 0;
                    for (WidgetModel<?> mi : list) {
                        // When a url already has an item, the old instance is kept with its loaded
                        // state, and the supplied item is left out without being initialized.
                        WidgetModel<?> oldMedia = itemByUrl.remove(getItemUrl(mi));
                        if (oldMedia != null) {
                            newMediaItems.add(oldMedia);
                        } else {
                            newMediaItems.add(mi);
                            mi.init(getOrder());
                            newCount++;
                        }
                    }
                    for (ModelElement element : itemByUrl.values()) {
                        element.deactivateUpdate();
                        element.terminate();
                    }
                    if (isLogTrace()) {
                        logTrace(newCount + " new urls, " + (mediaItems.size() - newCount) + " old urls");
                    }
                }
                mediaItems = newMediaItems;
                iterator.setItems(mediaItems, -1);
            }
        }
    }

    /**
     * Every item must implement IWebMedia; any other object fails the cast with a
     * ClassCastException.
     */
    public CharSequence getItemUrl(Object mi) {
        return ((IWebMedia) mi).getUrl();
    }

    /**
     * Adopts the caller's list itself, not a copy, so later changes by the caller show up here;
     * the stored url list is left unchanged.
     */
    public synchronized void setMediaItems(List<WidgetModel<?>> mediaItems) {
        this.mediaItems = mediaItems;
        iterator.setItems(mediaItems, -1);
    }

    /**
     * The snapshot is taken under the lock, and later swaps of the item list don't change it.
     */
    public synchronized List<WidgetModel<?>> copyItems() {
        return new ArrayList<>(mediaItems);
    }

    /**
     * Linear search that returns the first item whose url equals the argument, or null for a null
     * url or no match.
     */
    public synchronized WidgetModel<?> getItemByUrl(CharSequence url) {
        if (url == null) {
            return null;
        }
        for (WidgetModel<?> mi : mediaItems) {
            if (url.equals(getItemUrl(mi))) {
                return mi;
            }
        }
        return null;
    }

    /**
     * Later items overwrite earlier ones with the same url, so the map holds one item per url.
     */
    public synchronized Map<CharSequence, WidgetModel<?>> copyItemsByUrl() {
        Map<CharSequence, WidgetModel<?>> itemsByUrl = new HashMap<>();
        for (WidgetModel<?> mi : mediaItems) {
            itemsByUrl.put(getItemUrl(mi), mi);
        }
        return itemsByUrl;
    }

    /**
     * Appends without calling init on the item or changing the stored url list.
     */
    public synchronized void addMediaItem(WidgetModel<?> mi) {
        mediaItems.add(mi);
    }

    /**
     * Items created from urls are always WebImage, initialized with this collection's order field.
     */
    public WidgetModel<?> createMediaItem(CharSequence url) {
        WebImage mi = new WebImage(labelPrefix, url, cachePrefix);
        mi.init(order);
        return mi;
    }

    @Override
    public void init(int order) {
        // The collection itself is initialized first, then each current item with the same order.
        super.init(order);
        synchronized (this) {
            for (WidgetModel<?> mi : mediaItems) {
                mi.init(order);
            }
        }
    }

    @Override
    public synchronized void activateUpdate() {
        // Items already updating are skipped, so repeated calls don't activate an item twice.
        for (ModelElement element : mediaItems) {
            if (!element.isUpdateActive()) {
                element.activateUpdate();
            }
        }
    }

    @Override
    public synchronized void deactivateUpdate() {
        for (WidgetModel<?> it : mediaItems) {
            it.deactivateUpdate();
        }
    }

    /**
     * True when the collection's own check passes and either no loading is needed (a count of 0 or
     * less), every item has finished, or at least satisfyLoadCompleteCount items have. Example:
     * with 5 items and a count of 2, two finished items are enough. An empty list counts as
     * finished, since 0 loaded equals its size.
     */
    @Override
    public synchronized boolean isLoadingElementsFinished() {
        if (!super.isLoadingElementsFinished()) {
            return false;
        }
        if (satisfyLoadCompleteCount <= 0) {
            return true;
        }
        int loaded = 0;
        for (int i = 0; i < mediaItems.size(); ++i) {
            ModelElement element = mediaItems.get(i);
            if (element.isLoadingElementsFinished()) {
                ++loaded;
            }
        }
        return loaded == mediaItems.size() || loaded >= satisfyLoadCompleteCount;
    }

    @Override
    public synchronized void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(mediaItems);
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        return childrenRetry.retryFailedDownloads(mediaItems);
    }

    /**
     * Same threshold rule as isLoadingElementsFinished, judged by each item's isCompletelyLoaded.
     */
    @Override
    public synchronized boolean isCompletelyLoaded() {
        if (!super.isCompletelyLoaded()) {
            return false;
        }
        if (satisfyLoadCompleteCount <= 0) {
            return true;
        }
        int loaded = 0;
        for (int i = 0; i < mediaItems.size(); ++i) {
            ModelElement element = mediaItems.get(i);
            if (element.isCompletelyLoaded()) {
                ++loaded;
            }
        }
        return loaded == mediaItems.size() || loaded >= satisfyLoadCompleteCount;
    }

    /**
     * Holds the collection lock for the whole pass, so the list can't be swapped midway.
     */
    public synchronized void runItemsUpdate() {
        // update each item
        for (WidgetModel<?> mi : mediaItems) {
            mi.runUpdate();
        }
    }

    /**
     * Adds a load request for each item whose load is not complete. When the count is below the
     * number of items, requests stop once the remaining need is met. Example: with a count of 2, 5
     * items and 1 already complete, the need is 1, so only the first incomplete item is added.
     * Otherwise every incomplete item is added.
     */
    @Override
    public synchronized void getLoadingElements(List<ModelLoadInfo> loadInfos) {
        if (satisfyLoadCompleteCount == 0) {
            // no need for loading
            return;
        }
        if (satisfyLoadCompleteCount < mediaItems.size()) {
            // enough to have N media loaded
            int loaded = 0;
            for (WidgetModel<?> currentItem : mediaItems) {
                if (currentItem.isLoadComplete()) {
                    ++loaded;
                }
            }
            // items still needed to reach N
            int potencialItems = satisfyLoadCompleteCount - loaded;
            // can continue loading N items
            for (ModelElement element : mediaItems) {
                if (!element.isLoadComplete()) {
                    loadInfos.add(new ModelLoadInfo(element));
                    --potencialItems;
                    if (potencialItems <= 0) {
                        // enough to load N
                        return;
                    }
                }
            }
        } else {
            // all media used
            for (ModelElement element : mediaItems) {
                if (!element.isLoadComplete()) {
                    loadInfos.add(new ModelLoadInfo(element));
                }
            }
        }
    }

    @Override
    public synchronized void markAccessed() {
        super.markAccessed();
        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (WidgetModel<?> currentItem : mediaItems) {
                currentItem.markAccessed();
            }
        }
    }

    /**
     * Registers the listener on current items only; items added later don't receive it. The raw
     * cast lets one wildcard-typed listener be attached to items of differing element types.
     */
    public synchronized void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (ModelElement currentItem : mediaItems) {
                currentItem.addModelListener((IModelListener) listener);
            }
        }
    }

    /**
     * Removes the listener from current items only; an item already dropped from the list keeps
     * it.
     */
    public synchronized void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (ModelElement currentItem : mediaItems) {
                currentItem.removeModelListener((IModelListener) listener);
            }
        }
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    @Override
    public synchronized void terminate() {
        // Terminates itself first, then each item. Items are not deactivated here, unlike those
        // dropped during reconciliation.
        super.terminate();
        if (mediaItems != null && !mediaItems.isEmpty()) {
            for (ModelElement<?> currentItem : mediaItems) {
                currentItem.terminate();
            }
        }
    }
}
