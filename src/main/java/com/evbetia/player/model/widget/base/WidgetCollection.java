/*
 * Holds an ordered list of widget models keyed by their model id and feeds it to a list iterator
 * created through initIterator. updateWidgetItems either takes an incoming list as given or
 * reconciles it by id: existing instances are reused, unseen items are initialized, and dropped
 * ones are deactivated and terminated. Load checks, failed-download retries, update activation,
 * access marking and listener registration are passed on to the items. satisfyLoadCompleteCount
 * lets a subset of loaded items count as enough. Item identity comes from getItemId, so overriding
 * it changes how reconciliation matches items.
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
 * are reflected at {@link com.evbetia.player.model.widget.base.WebMediaCollection}
 */
public class WidgetCollection extends ModelElement<WidgetCollection> {
    String labelPrefix;
    String cachePrefix;
    List<WidgetModel<?>> widgetItems = new ArrayList<>();
    ListWidgetModelIterator iterator;
    /**
     * Ids from the last reconciling update, compared with the next list so an unchanged id
     * sequence does nothing. They are not recorded when updateIds is false.
     */
    List<String> itemIds;
    int order;
    /**
     * Threshold shared by both load checks and by getLoadingElements.
     */
    int satisfyLoadCompleteCount = Integer.MAX_VALUE;

    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    public WidgetCollection(String labelPrefix, String cachePrefix, int order, int defaultDuration) {
        this.labelPrefix = labelPrefix;
        this.cachePrefix = cachePrefix;
        this.order = order;
        // Overridable hook called from the constructor. An override runs before the subclass's own
        // field initializers, so it can rely only on its argument.
        initIterator(defaultDuration);
    }

    public void initIterator(int defaultDuration) {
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

    public IWidgetModelIterator getIterator() {
        return iterator;
    }

    /**
     * With updateIds false the given list replaces the items directly, with no init, reuse or
     * termination and no id recording. With it true, an unchanged id sequence does nothing.
     * Otherwise items whose id already exists keep their old instance, new ids are initialized
     * with getOrder(), and leftover old items are deactivated and terminated. Example: with items
     * x, y and the list y2, z where y2 has y's id, the result is old y, then z initialized, and x
     * is terminated.
     */
    public synchronized void updateWidgetItems(List<? extends WidgetModel<?>> list, boolean updateIds) {
        List<String> ids = new ArrayList<>();
        for (WidgetModel<?> mi : list) {
            ids.add(getItemId(mi));
        }
        if (!updateIds) {
            List<WidgetModel<?>> newWidgetItems = new ArrayList<>();
            for (WidgetModel<?> mi : list) {
                newWidgetItems.add(mi);
            }

            widgetItems = newWidgetItems;
            iterator.setItems(newWidgetItems, -1);
        } else {
            if (!ObjectUtils.equals(this.itemIds, ids)) {
                if (isLogTrace()) logTrace("received " + ids.size() + " items ");
                this.itemIds = ids;
                List<WidgetModel<?>> newWidgetItems = new ArrayList<>();
                if (widgetItems.isEmpty()) {
                    if (ids.isEmpty()) {
                        if (isLogTrace()) logTrace("item list is empty");
                    } else {
                        if (isLogTrace()) logTrace("no previous items, adding");
                        for (WidgetModel<?> mi : list) {
                            newWidgetItems.add(mi);
                            mi.init(getOrder());
                        }
                    }
                } else {
                    Map<String, WidgetModel<?>> itemById = new HashMap<>(widgetItems.size());
                    {
                        for (WidgetModel<?> mi : widgetItems) {
                            itemById.put(getItemId(mi), mi);
                        }
                    }
                    int newCount = 0;
                    for (WidgetModel<?> mi : list) {
                        // Using remove means a repeated id in the incoming list takes the old item
                        // only once, and what remains in the map is the dropped set.
                        WidgetModel<?> mediaItem = itemById.remove(getItemId(mi));
                        if (mediaItem != null) {
                            newWidgetItems.add(mediaItem);
                        } else {
                            newWidgetItems.add(mi);
                            mi.init(getOrder());
                            newCount++;
                        }
                    }
                    for (ModelElement element : itemById.values()) {
                        element.deactivateUpdate();
                        element.terminate();
                    }
                    if (isLogTrace()) {
                        logTrace(newCount + " new urls, " + (newWidgetItems.size() - newCount) + " old urls");
                    }
                }
                widgetItems = newWidgetItems;
                iterator.setItems(newWidgetItems, -1);
            }
        }
    }

    /**
     * Reconciliation key: two items with equal model ids are treated as the same widget.
     */
    public String getItemId(WidgetModel<?> mi) {
        return mi.getModelId();
    }

    /**
     * Takes the caller's list itself, with no reconciliation, init or id tracking.
     */
    public void setItems(List<WidgetModel<?>> widgetItems) {
        this.widgetItems = widgetItems;
        iterator.setItems(widgetItems);
    }

    public List<WidgetModel<?>> copyItems() {
        return new ArrayList<>(widgetItems);
    }

    public void addMediaItem(WidgetModel<?> mi) {
        widgetItems.add(mi);
    }

    @Override
    public void init(int order) {
        for (WidgetModel<?> mi : widgetItems) {
            mi.init(order);
        }
    }

    @Override
    public synchronized void activateUpdate() {
        for (ModelElement element : widgetItems) {
            if (!element.isUpdateActive()) {
                element.activateUpdate();
            }
        }
    }

    @Override
    public synchronized void deactivateUpdate() {
        for (WidgetModel<?> it : widgetItems) {
            it.deactivateUpdate();
        }
    }

    /**
     * Like the media version, but counting stops once the required number is reached. Example:
     * with a count of 1 and three items where the first has finished, the method returns true
     * after one check. A count of 0 or less skips counting.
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
        for (int i = 0; i < widgetItems.size(); ++i) {
            ModelElement element = widgetItems.get(i);
            if (element.isLoadingElementsFinished()) {
                ++loaded;
                if (loaded >= satisfyLoadCompleteCount) {
                    break;
                }
            }
        }
        return loaded == widgetItems.size() || loaded >= satisfyLoadCompleteCount;
    }

    /**
     * Failed-download handling is delegated to childrenRetry over the current widget list.
     */
    @Override
    public synchronized void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        return childrenRetry.retryFailedDownloads(widgetItems);
    }

    /**
     * Same threshold as isLoadingElementsFinished, judged by each item's isCompletelyLoaded; an
     * empty list counts as complete.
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
        for (WidgetModel<?> widgetItem: widgetItems) {
            if (widgetItem.isCompletelyLoaded()) {
                ++loaded;
            }
            if (loaded >= satisfyLoadCompleteCount) {
                break;
            }
        }
        return loaded >= satisfyLoadCompleteCount || loaded == widgetItems.size();
    }

    public void runItemsUpdate() {
        // update each item
        for (WidgetModel<?> mi : widgetItems) {
            mi.runUpdate();
        }
    }

    /**
     * When the count is below the number of items, progress is judged by
     * isLoadingElementsFinished. At most the still-missing number of unfinished items are
     * requested, and none if enough have already finished. Example: a count of 3, 6 items and 1
     * finished requests the first 2 unfinished items. When the count is at least the number of
     * items, every item not load-complete is requested. A count of 0 requests nothing.
     */
    @Override
    public synchronized void getLoadingElements(List<ModelLoadInfo> loadInfos) {
        if (satisfyLoadCompleteCount == 0) {
            // no need for loading
            return;
        }
        if (satisfyLoadCompleteCount < widgetItems.size()) {
            // enough to have N media loaded
            int loaded = 0;
            for (WidgetModel<?> currentItem : widgetItems) {
                if (currentItem.isLoadingElementsFinished()) {
                    ++loaded;
                }
            }
            // items still needed to reach N
            int potencialItems = satisfyLoadCompleteCount - loaded;
            if (potencialItems <= 0) {
                return;
            }
            // can continue loading N items
            for (ModelElement element : widgetItems) {
                if (!element.isLoadingElementsFinished()) {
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
            for (ModelElement element : widgetItems) {
                if (!element.isLoadComplete()) {
                    loadInfos.add(new ModelLoadInfo(element));
                }
            }
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (WidgetModel<?> currentItem : widgetItems) {
                currentItem.markAccessed();
            }
        }
    }

    /**
     * The raw cast lets the wildcard-typed listener be attached; only current items receive it.
     */
    public void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement<?> currentItem : widgetItems) {
                ((ModelElement) currentItem).addModelListener(listener);
            }
        }
    }

    public void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement<?> currentItem : widgetItems) {
                ((ModelElement) currentItem).removeModelListener(listener);
            }
        }
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }
}
