/*
 * Places a shared model in the tree while another handler does the real work. Its own scheduling
 * is inert: interval 0, never active, and no-op activate and run methods. Load state, progress,
 * label and retry calls go to the wrapped handler. Error and info texts are local overrides that
 * fall back to the wrapped handler's values, and listeners are registered on both handlers.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

/**
 * Allows to post shared model into model tree and control updateHandler of other model (e.g. directory, playlist).
 *
 */
public class SharedUpdateHandlerDelegate<Model extends ModelElement<?>> extends NotifyUpdateHandler<Model> {

    IUpdateHandler<Model> updateHandler;
    String infoText = null;
    String errorText = null;
    String sharedId;

    public SharedUpdateHandlerDelegate(String updateHandlerId, Model model, IUpdateHandler<Model> updateHandler, String cacheName) {
        // Update support is turned off for the delegate itself.
        super(model, cacheName, false);
        this.updateHandler = updateHandler;
        this.sharedId = updateHandlerId;
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    @Override
    public void setUpdateInterval(int updateInterval) {

    }

    @Override
    public boolean isUpdateActive() {
        return false;
    }

    @Override
    public void activateUpdate() {
    }

    @Override
    public void activateUpdateIfExpired() {
    }

    @Override
    public void deactivateUpdate() {
    }

    @Override
    public void runUpdate() {
    }

    @Override
    public boolean isLoadComplete() {
        return updateHandler.isLoadComplete();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return updateHandler.isCompletelyLoaded();
    }

    @Override
    public boolean retryFailedDownloads() {
        return updateHandler.retryFailedDownloads();
    }

    @Override
    public void resetFailedDownloads() {
        updateHandler.resetFailedDownloads();
    }

    @Override
    public boolean hasError() {
        // A local error text takes precedence; setErrorText(null) makes the wrapped handler's
        // error visible again.
        return errorText != null || updateHandler.hasError();
    }

    @Override
    public String getErrorText() {
        return errorText == null ? updateHandler.getErrorText() : errorText;
    }

    @Override
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    @Override
    public boolean hasInfo() {
        return infoText != null || updateHandler.hasInfo();
    }

    @Override
    public String getInfoText() {
        return infoText == null ? updateHandler.getInfoText() : infoText;
    }

    @Override
    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    @Override
    public long getLoadProgress() {
        return updateHandler.getLoadProgress();
    }

    @Override
    public String getLoadPostProcessLabel() {
        return updateHandler.getLoadPostProcessLabel();
    }

    @Override
    public void addModelListener(IModelListener<Model> modelListener) {
        // Listeners go to both handlers, so one listener can receive events from each of them.
        updateHandler.addModelListener(modelListener);
        super.addModelListener(modelListener);
    }

    @Override
    public void removeModelListener(IModelListener<Model> modelListener) {
        updateHandler.removeModelListener(modelListener);
        super.removeModelListener(modelListener);
    }

    public String getSharedId() {
        return sharedId;
    }

}
