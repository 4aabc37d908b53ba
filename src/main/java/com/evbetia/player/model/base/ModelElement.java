/*
 * Keeps a model element's state in its update handler or, until one is set, in its own fields: the
 * pending listener list and the error and info texts. Each delegating method reads the handler
 * field once into a local and falls back to a fixed default when it is null, so load state reads
 * as complete and progress as -1. setUpdateHandler moves listeners and texts into a new handler,
 * and the first dispatch creates a NotifyUpdateHandler if none exists. Handler swaps and listener
 * changes share the element's monitor, and terminate stops the handler before it sets an
 * observable latch.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateHandlerBase;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.util.ObservableLatch;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of every model element. Loading, update scheduling and the dispatch of updates to the
 * model listeners go through the element's update handler; an element without one counts as
 * loaded and keeps its error and info texts itself.
 *
 * @param <Model> the element's own type
 */
public abstract class ModelElement<Model extends ModelElement<?>> extends Loggable implements IUpdateHandler<Model>, Cloneable {

    /**
     * One shared uniform scale of 1, returned by getModelScale for every element that does not
     * override it.
     */
    public static final ScaleTransform defaultModelScale = new ScaleTransform.UniformScaleTransform(1f);

    protected IAppContext appContext;

    /**
     * Each reader copies this into a local before its null check, so a concurrent setUpdateHandler
     * cannot swap it between the check and the call; setUpdateHandler writes it under the
     * element's monitor.
     */
    private IUpdateHandler<?> updateHandler;
    /**
     * Listeners added while there is no update handler; they move to the first handler set.
     */
    private List<IModelListener<Model>> pendingListeners = new ArrayList<>();
    /**
     * Used only while there is no handler. Empty input is stored as null, and setUpdateHandler
     * copies the text to a new handler that has none of its own. The field is not cleared when a
     * handler takes over, so after setUpdateHandler(null) the earlier text is reported again.
     */
    private String errorText;
    private String infoText;
    private volatile boolean isInitialized = false;
    private volatile boolean isTerminating = false;
    /**
     * Set once by terminate; isTerminated is true from then on, whatever the handler reports.
     */
    private ObservableLatch.ObservableLatchDispatcher terminateSignal = ObservableLatch.create();
    /**
     * Priority handed to the element's update tasks; written by init and setOrder.
     */
    private int order;
    /**
     * Caches that all children finished loading; cleared when failed downloads are retried.
     */
    protected volatile boolean isLoadingChildrenFinished = false;

    public ModelElement() {
        // Without an explicit context, the process-wide AppContext instance is used.
        this(AppContext.getInstance());
    }

    public ModelElement(IAppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Adds one entry for the element's cached file to the download status.
     */
    public static void addDownloadStatus(DownloadStatusSnapshot snapshot, String cacheName, ModelElement<?> element) {
        // The entry counts as done only when loading completed without an error. An element with
        // no handler counts as loaded, so it reports done unless it holds its own error text.
        snapshot.add(cacheName, element.isLoadComplete() && !element.hasError());
    }

    // -- lifecycle -----------------------------------------------------------

    /**
     * @param order update priority of the element, passed to its update tasks
     */
    public void init(int order) {
        // order is written before the volatile flag, so a thread that sees isInitialized as true
        // also sees this order.
        this.order = order;
        isInitialized = true;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Called before init for elements that can start loading early; nothing to do here.
     */
    public void preload(int order) {
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public void terminate() {
        // The flag is raised first so that work polling isTerminating can stop. The handler is
        // stopped next, and the latch is set last, so observers of the signal see it only after
        // the handler's terminate has returned.
        isTerminating = true;
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.terminate();
        }
        terminateSignal.set();
    }

    @Override
    public boolean isTerminated() {
        IUpdateHandler<?> handler = updateHandler;
        // A handler that ended by itself also makes the element count as terminated, even before
        // the latch is set.
        return terminateSignal.isSet() || (handler != null && handler.isTerminated());
    }

    public boolean isTerminating() {
        return isTerminating;
    }

    public ObservableLatch getTerminateSignal() {
        return terminateSignal;
    }

    /**
     * A copy of the element's data; the copy has no update handler or listeners and is yet to be
     * initialized.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies every field shallowly. The handler, pending list and latch are
            // replaced so the copy shares no listeners or signals with the original. The copy
            // keeps appContext, order and the error and info fields, so it reports an error only
            // if the original stored one without a handler.
            ModelElement<?> copy = (ModelElement<?>) super.clone();
            copy.updateHandler = null;
            copy.pendingListeners = new ArrayList<>();
            copy.terminateSignal = ObservableLatch.create();
            copy.isInitialized = false;
            copy.isTerminating = false;
            copy.isLoadingChildrenFinished = false;
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here; the checked
            // exception is only rewrapped.
            throw new IllegalStateException(e);
        }
    }

    // -- update handler ------------------------------------------------------

    @SuppressWarnings("unchecked")
    public IUpdateHandler<Model> getUpdateHandler() {
        return (IUpdateHandler<Model>) updateHandler;
    }

    /**
     * The handler as it was set (the same object as getUpdateHandler()).
     */
    public IUpdateHandler<?> getSetterHandler() {
        return updateHandler;
    }

    /**
     * Replaces the handler; the model listeners move from the old handler to the new one.
     */
    @SuppressWarnings("unchecked")
    public synchronized void setUpdateHandler(IUpdateHandler<?> handler) {
        // Listeners come from the old handler's copy, or from the pending list if there was no
        // handler. Here the old handler is neither terminated nor stripped of its listeners. For
        // example, addModelListener(a) with no handler gives pending [a]; setUpdateHandler(h)
        // passes [a] to h and empties pending; setUpdateHandler(null) then stores a copy of h's
        // listeners as pending.
        IUpdateHandler<Model> oldHandler = getUpdateHandler();
        List<IModelListener<Model>> listeners = oldHandler != null ? oldHandler.cloneModelListeners() : pendingListeners;
        updateHandler = handler;
        if (handler != null) {
            ((IUpdateHandler<Model>) handler).addModelListeners(listeners);
            pendingListeners = new ArrayList<>();
            // Texts are copied only when the new handler has none, so the handler's own error or
            // info takes priority.
            if (errorText != null && !handler.hasError()) {
                handler.setErrorText(errorText);
            }
            if (infoText != null && !handler.hasInfo()) {
                handler.setInfoText(infoText);
            }
        } else {
            pendingListeners = new ArrayList<>(listeners);
        }
    }

    /**
     * Sets a handler that only passes on notifications; the element counts as loaded.
     */
    @SuppressWarnings("unchecked")
    public void setNotifyUpdateHandler() {
        // Goes through the synchronized setter, so pending listeners and stored texts move into
        // the new handler.
        setUpdateHandler(new NotifyUpdateHandler<>((Model) this));
    }

    public void enableUpdateSupport(boolean enable) {
        IUpdateHandler<?> handler = updateHandler;
        // Only a NotifyUpdateHandler can switch update support; any other handler, or none,
        // ignores the call.
        if (handler instanceof NotifyUpdateHandler) {
            ((NotifyUpdateHandler<?>) handler).enableUpdateSupport(enable);
        }
    }

    /**
     * Double-checked creation: the first read takes no lock, and the second read runs under the
     * same monitor that setUpdateHandler uses. Two threads dispatching at once therefore create
     * only one handler, and a handler set in the meantime is kept. From then on the element
     * reports load state from that handler instead of the no-handler defaults.
     */
    private IUpdateHandler<Model> getDispatchHandler() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler == null) {
            synchronized (this) {
                handler = getUpdateHandler();
                if (handler == null) {
                    setNotifyUpdateHandler();
                    handler = getUpdateHandler();
                }
            }
        }
        return handler;
    }

    /**
     * The setters for active state, completion, progress, size and label exist only on
     * UpdateHandlerBase. With any other handler, or with none, those calls are dropped.
     */
    private UpdateHandlerBase<?> getHandlerBase() {
        IUpdateHandler<?> handler = updateHandler;
        return handler instanceof UpdateHandlerBase ? (UpdateHandlerBase<?>) handler : null;
    }

    @Override
    public int getUpdateInterval() {
        IUpdateHandler<?> handler = updateHandler;
        // -1 means no interval, because there is no handler to schedule updates.
        return handler != null ? handler.getUpdateInterval() : -1;
    }

    @Override
    public void setUpdateInterval(int updateInterval) {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.setUpdateInterval(updateInterval);
        }
    }

    @Override
    public void restartUpdateInterval(int interval) {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.restartUpdateInterval(interval);
        }
    }

    @Override
    public boolean isUpdateActive() {
        IUpdateHandler<?> handler = updateHandler;
        return handler != null && handler.isUpdateActive();
    }

    public void setUpdateActive(boolean isUpdateActive) {
        UpdateHandlerBase<?> handler = getHandlerBase();
        if (handler != null) {
            handler.setUpdateActive(isUpdateActive);
        }
    }

    @Override
    public void activateUpdate() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.activateUpdate();
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.activateUpdateIfExpired();
        }
    }

    @Override
    public void deactivateUpdate() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.deactivateUpdate();
        }
    }

    @Override
    public void runUpdate() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.runUpdate();
        }
    }

    @Override
    public void markAccessed() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.markAccessed();
        }
    }

    // -- load state ----------------------------------------------------------

    @Override
    public boolean isLoadComplete() {
        IUpdateHandler<?> handler = updateHandler;
        // An element without a handler has nothing to load and counts as complete.
        return handler == null || handler.isLoadComplete();
    }

    public void setLoadComplete(boolean isLoadComplete) {
        UpdateHandlerBase<?> handler = getHandlerBase();
        if (handler != null) {
            handler.setLoadComplete(isLoadComplete);
        }
    }

    @Override
    public boolean isCompletelyLoaded() {
        IUpdateHandler<?> handler = updateHandler;
        return handler != null ? handler.isCompletelyLoaded() : isLoadComplete();
    }

    /**
     * Whether loading is over for the element and its children, failed or not.
     */
    public boolean isLoadingElementsFinished() {
        // True once loading failed or completed; without a handler this is always true.
        return hasError() || isLoadComplete();
    }

    /**
     * Adds the load state of the element (and of its children, in collections) to the list.
     */
    public void getLoadingElements(List<ModelLoadInfo> list) {
        list.add(new ModelLoadInfo(this));
    }

    @Override
    public void resetFailedDownloads() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.resetFailedDownloads();
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        IUpdateHandler<?> handler = updateHandler;
        return handler != null && handler.retryFailedDownloads();
    }

    @Override
    public long getLoadProgress() {
        IUpdateHandler<?> handler = updateHandler;
        // -1 stands for unknown progress while there is no handler.
        return handler != null ? handler.getLoadProgress() : -1;
    }

    public void setLoadProgress(long loadProgress) {
        UpdateHandlerBase<?> handler = getHandlerBase();
        if (handler != null) {
            handler.setLoadProgress(loadProgress);
        }
    }

    @Override
    public long getLoadSize() {
        IUpdateHandler<?> handler = updateHandler;
        return handler != null ? handler.getLoadSize() : -1;
    }

    public void setLoadSize(long loadSize) {
        UpdateHandlerBase<?> handler = getHandlerBase();
        if (handler != null) {
            handler.setLoadSize(loadSize);
        }
    }

    @Override
    public String getLoadPostProcessLabel() {
        IUpdateHandler<?> handler = updateHandler;
        return handler != null ? handler.getLoadPostProcessLabel() : null;
    }

    public void setLoadPostProcessLabel(String label) {
        UpdateHandlerBase<?> handler = getHandlerBase();
        if (handler != null) {
            handler.setLoadPostProcessLabel(label);
        }
    }

    /**
     * Size of the data the element loads, as far as known (-1 while unknown).
     */
    public long getDataSize() {
        // The data size is simply the handler's load size, -1 without a handler.
        return getLoadSize();
    }

    /**
     * Adds the element's cached files to the download status; elements without files add none.
     */
    public void getDownloadStatus(DownloadStatusSnapshot snapshot) {
    }

    // -- error and info ------------------------------------------------------

    @Override
    public boolean hasError() {
        IUpdateHandler<?> handler = updateHandler;
        // Without a handler, an error exists only as the stored text. setErrorText("") stores
        // null, so it clears the error.
        return handler != null ? handler.hasError() : errorText != null;
    }

    @Override
    public String getErrorText() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            return handler.getErrorText();
        }
        // Returns "" rather than null, so callers can use the text directly.
        return errorText != null ? errorText : "";
    }

    @Override
    public void setErrorText(String errorText) {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.setErrorText(errorText);
        } else {
            this.errorText = StringUtils.isEmpty(errorText) ? null : errorText;
        }
    }

    @Override
    public boolean hasInfo() {
        IUpdateHandler<?> handler = updateHandler;
        return handler != null ? handler.hasInfo() : infoText != null;
    }

    @Override
    public String getInfoText() {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            return handler.getInfoText();
        }
        return infoText != null ? infoText : "";
    }

    @Override
    public void setInfoText(String infoText) {
        IUpdateHandler<?> handler = updateHandler;
        if (handler != null) {
            handler.setInfoText(infoText);
        } else {
            this.infoText = StringUtils.isEmpty(infoText) ? null : infoText;
        }
    }

    // -- listeners and dispatch ----------------------------------------------

    @Override
    public synchronized void addModelListener(IModelListener<Model> modelListener) {
        // All listener methods lock the same monitor as setUpdateHandler. A listener added during
        // a swap therefore lands either in the pending list, which is then moved, or in the new
        // handler, and is not lost.
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) {
            handler.addModelListener(modelListener);
        } else {
            pendingListeners.add(modelListener);
        }
    }

    @Override
    public synchronized void removeModelListener(IModelListener<Model> modelListener) {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) {
            handler.removeModelListener(modelListener);
        } else {
            pendingListeners.remove(modelListener);
        }
    }

    @Override
    public synchronized List<IModelListener<Model>> cloneModelListeners() {
        IUpdateHandler<Model> handler = getUpdateHandler();
        // Without a handler this returns a copy, so the caller cannot change the pending list.
        return handler != null ? handler.cloneModelListeners() : new ArrayList<>(pendingListeners);
    }

    @Override
    public synchronized void addModelListeners(List<IModelListener<Model>> modelListeners) {
        IUpdateHandler<Model> handler = getUpdateHandler();
        if (handler != null) {
            handler.addModelListeners(modelListeners);
        } else {
            pendingListeners.addAll(modelListeners);
        }
    }

    @Override
    public void dispatchUpdate(int updateType) {
        // Unlike the delegates above, dispatching creates a handler if needed, so a notification
        // is never dropped for lack of one.
        getDispatchHandler().dispatchUpdate(updateType);
    }

    @Override
    public void dispatchUpdate(int updateType, Runnable doneNotification) {
        getDispatchHandler().dispatchUpdate(updateType, doneNotification);
    }

    @Override
    public void dispatchUpdate(ModelUpdateInfo<Model> update) {
        getDispatchHandler().dispatchUpdate(update);
    }

    @Override
    public void dispatchUpdate(ModelUpdateInfo<Model> update, Runnable doneNotification) {
        getDispatchHandler().dispatchUpdate(update, doneNotification);
    }

    @Override
    public void dispatchNotification(String message) {
        getDispatchHandler().dispatchNotification(message);
    }

    @Override
    public void dispatchFailure(String message, Throwable ex) {
        getDispatchHandler().dispatchFailure(message, ex);
    }

    @Override
    public void dispatchWarning(String message, Throwable ex) {
        getDispatchHandler().dispatchWarning(message, ex);
    }

    public void dispatchProgress(long progress) {
        // Unlike the other dispatch methods, this creates no handler; the progress is dropped
        // unless the handler is an UpdateHandlerBase.
        UpdateHandlerBase<?> handler = getHandlerBase();
        if (handler != null) {
            handler.dispatchProgress(progress);
        }
    }

    // -- info ----------------------------------------------------------------

    public IAppContext getAppContext() {
        return appContext;
    }

    public String getDisplayName() {
        // Uses the runtime class, so each subclass reports its own name without overriding this
        // method.
        return getClass().getSimpleName();
    }

    public ScaleTransform getModelScale() {
        return defaultModelScale;
    }
}
