/*
 * Gives a widget a list of non-widget model elements that follow its lifecycle. Each lifecycle,
 * loading and download-retry override runs the widget's own step first, then the same step on
 * every child. Iteration uses a snapshot from copyChildren, so removeChildren can swap in a new
 * list while a loop runs. Load checks pass only when the widget and all children pass. Skip
 * requests and notifications go to the enclosing item or to dispatch.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.CompositeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget wrapping model elements that are not widgets (such as an embedded creative's item); they
 * are loaded, updated and terminated with the widget.
 *
 * @param <T> the widget model's own type
 */
public abstract class WrapperWidgetModel<T extends WrapperWidgetModel<T>> extends WidgetModel<T> {

    /**
     * Live list handed out as is by getWrappedChildren; the lifecycle loops read it only through
     * copyChildren.
     */
    public List<ModelElement<?>> children = new ArrayList<>();

    public List<ModelElement<?>> getWrappedChildren() {
        return children;
    }

    /**
     * Each child is stopped before it is terminated, so no update runs on a terminated child.
     */
    public synchronized void removeChildren() {
        for (ModelElement<?> child : children) {
            child.deactivateUpdate();
            child.terminate();
        }
        // A new list is assigned instead of clearing the old one, so a snapshot already taken by
        // copyChildren keeps the children it copied.
        children = new ArrayList<>();
    }

    /**
     * Synchronized on the same monitor as removeChildren, so a snapshot never sees a list half
     * torn down.
     */
    private synchronized List<ModelElement<?>> copyChildren() {
        return new ArrayList<>(children);
    }

    /**
     * Passes a skip request of a wrapped element on to the creative holding this widget.
     */
    public void onSkipCreative(String reason) {
        // Without a root or an item holding the root, the request is dropped.
        CompositeItem item = getRoot() != null ? getRoot().getParentItem() : null;
        if (item != null) {
            item.onSkipCreative(reason);
        }
    }

    public void dispatchNotificationIfEnabled(String message) {
        // Only dispatched while the shared store's notify flag is on; otherwise the message is
        // discarded.
        if (appContext.getSharedStore().isNotifyOn()) {
            dispatchNotification(message);
        }
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        for (ModelElement<?> e : copyChildren()) {
            e.preload(order);
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        for (ModelElement<?> e : copyChildren()) {
            e.init(order);
        }
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
        for (ModelElement<?> e : copyChildren()) {
            e.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        for (ModelElement<?> e : copyChildren()) {
            e.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
        for (ModelElement<?> e : copyChildren()) {
            e.deactivateUpdate();
        }
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (ModelElement<?> e : copyChildren()) {
            e.runUpdate();
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        for (ModelElement<?> e : copyChildren()) {
            e.markAccessed();
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        for (ModelElement<?> e : copyChildren()) {
            e.terminate();
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // Stops at the first element still loading, so children are only asked once the widget
        // itself is done.
        if (!super.isLoadingElementsFinished()) {
            return false;
        }
        for (ModelElement<?> e : copyChildren()) {
            if (!e.isLoadingElementsFinished()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCompletelyLoaded() {
        if (!super.isCompletelyLoaded()) {
            return false;
        }
        for (ModelElement<?> e : copyChildren()) {
            if (!e.isCompletelyLoaded()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> list) {
        super.getLoadingElements(list);
        for (ModelElement<?> e : copyChildren()) {
            e.getLoadingElements(list);
        }
    }

    @Override
    public void resetFailedDownloads() {
        super.resetFailedDownloads();
        for (ModelElement<?> e : copyChildren()) {
            e.resetFailedDownloads();
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        boolean retried = super.retryFailedDownloads();
        for (ModelElement<?> e : copyChildren()) {
            // The child's call comes before the || so every child retries even after an earlier
            // one already returned true.
            retried = e.retryFailedDownloads() || retried;
        }
        return retried;
    }
}
