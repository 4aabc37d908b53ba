/*
 * Keeps a list of child widgets and an optional extra model element, and passes each life-cycle
 * call on to them after the container's own handling. Setup and preload reach the children only.
 * Init, update activation, running updates, access marking, termination, load-state queries and
 * download retries reach the children plus the extra element, through the snapshot list built by
 * elements(). A container counts as loaded only when it and each of those elements report loaded.
 * A skip reason comes from the container first, then from the first child in list order that gives
 * one.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget holding child widgets, and optionally a model element (loader, list) whose loading counts
 * as the container's. Load state, updates and termination are passed on to both.
 *
 * @param <T> the widget model's own type
 */
public abstract class ContainerWidgetModel<T extends ContainerWidgetModel<T>> extends WidgetModel<T> {

    /**
     * Can become null when Gson reads an explicit null; getChildren guards against that.
     */
    @Expose
    protected List<WidgetModel<?>> children = new ArrayList<>();

    /**
     * Extra model element loaded with the container, null when there is none.
     */
    private ModelElement<?> models;

    /**
     * Play duration in milliseconds, 0 when the container has none of its own.
     */
    private long duration;

    /**
     * One instance lives as long as the container, so every resetFailedDownloads and
     * retryFailedDownloads call goes through the same retry object.
     */
    private final IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    public List<WidgetModel<?>> getChildren() {
        // The field is read once into a local, so a reassignment on another thread cannot make it
        // null between the check and the return. The fallback is a fresh list, so adding to it
        // leaves the container unchanged.
        List<WidgetModel<?>> c = children;
        return c != null ? c : new ArrayList<>();
    }

    /**
     * null leaves the container empty.
     */
    public void setChildren(List<WidgetModel<?>> children) {
        this.children = children != null ? children : new ArrayList<>();
    }

    /**
     * Each child stops updating before it is terminated. The list is replaced rather than cleared,
     * so a caller still holding the old list from getChildren keeps its contents.
     */
    public synchronized void removeChildren() {
        for (WidgetModel<?> child : getChildren()) {
            child.deactivateUpdate();
            child.terminate();
        }
        children = new ArrayList<>();
    }

    public synchronized void setModels(ModelElement<?> models) {
        this.models = models;
    }

    public ModelElement<?> getModels() {
        return models;
    }

    public ScreenPlayerModel getPlayer() {
        RootWidgetModel r = getRoot();
        return r != null ? r.getPlayer() : null;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setup(RootWidgetModel rootModel, ContainerWidgetModel<?> parent) {
        super.setup(rootModel, parent);
        // Each child gets this container as its parent and the same root.
        for (WidgetModel<?> child : getChildren()) {
            child.setup(rootModel, this);
        }
    }

    /**
     * A new list is built on each call, so the loops below walk a snapshot that removeChildren or
     * setModels cannot change underneath them. The models element, when set, comes last.
     */
    private List<ModelElement<?>> elements() {
        List<ModelElement<?>> list = new ArrayList<>(getChildren());
        ModelElement<?> m = models;
        if (m != null) {
            list.add(m);
        }
        return list;
    }

    @Override
    public void preload(int order) {
        // Only the children are preloaded; the models element is left out here.
        super.preload(order);
        for (WidgetModel<?> child : getChildren()) {
            child.preload(order);
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        for (ModelElement<?> e : elements()) {
            e.init(order);
        }
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
        for (ModelElement<?> e : elements()) {
            e.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        super.activateUpdateIfExpired();
        for (ModelElement<?> e : elements()) {
            e.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
        for (ModelElement<?> e : elements()) {
            e.deactivateUpdate();
        }
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (ModelElement<?> e : elements()) {
            e.runUpdate();
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        for (ModelElement<?> e : elements()) {
            e.markAccessed();
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        for (ModelElement<?> e : elements()) {
            e.terminate();
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // Stops at the first element that is not finished. Example: with the container done and
        // its second child still loading, the result is false and later elements are not asked.
        if (!super.isLoadingElementsFinished()) {
            return false;
        }
        for (ModelElement<?> e : elements()) {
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
        for (ModelElement<?> e : elements()) {
            if (!e.isCompletelyLoaded()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> list) {
        super.getLoadingElements(list);
        for (ModelElement<?> e : elements()) {
            e.getLoadingElements(list);
        }
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
        // Unlike the other overrides this does not call super, so only the children and the models
        // element add to the snapshot.
        for (ModelElement<?> e : elements()) {
            e.getDownloadStatus(snapshot);
        }
    }

    @Override
    public void resetFailedDownloads() {
        super.resetFailedDownloads();
        childrenRetry.resetFailedDownloads(elements());
    }

    @Override
    public boolean retryFailedDownloads() {
        boolean retried = super.retryFailedDownloads();
        // The children's retry is the left operand of ||, so it runs even when super already
        // retried something. The result is true when either side retried.
        return childrenRetry.retryFailedDownloads(elements()) || retried;
    }

    /**
     * The container's own reason, else the first child's; a child's reason is passed to
     * onChildSkipCreative.
     */
    @Override
    public String getCreativeSkipReason() {
        String reason = super.getCreativeSkipReason();
        if (reason != null) {
            return reason;
        }
        // Only the first child with a reason is reported through onChildSkipCreative; later
        // children are not asked.
        for (WidgetModel<?> child : getChildren()) {
            String childReason = child.getCreativeSkipReason();
            if (childReason != null) {
                onChildSkipCreative(child, childReason);
                return childReason;
            }
        }
        return null;
    }

    /**
     * Called when a child asks to skip the creative.
     */
    public void onChildSkipCreative(WidgetModel<?> creative, String reason) {
        // It only logs, and only when debug logging is on.
        if (isLogDebug()) {
            logDebug("child " + creative.getDisplayName() + " skips creative: " + reason);
        }
    }
}
