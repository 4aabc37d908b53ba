package com.evbetia.player.model.update;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;

/**
 * Basic interface for update handlers.
 *
 * @param <Model>
 */
public interface IUpdateHandler<Model extends ModelElement<?>> {

    /**
     * Caches the combined state of the children between calls; the caller synchronizes the child
     * list.
     */
    class ListDownloadRetry {

        /**
         * null means unknown, so the next retry checks the children. Once false, retries stop
         * asking the children until resetFailedDownloads sets it back to null.
         */
        private volatile Boolean hasFailedDownloads = null;
        /**
         * Once true it is never recomputed here; it is protected so subclasses can clear it.
         */
        protected volatile boolean isLoadChildrenComplete = false;

        /**
         * Resets failed download of all children.
         * WARNING: if anything like list can be modified, it should be synchronized outside !!
         */
        public void resetFailedDownloads(Iterable<? extends IUpdateHandler<?>> children) {
            hasFailedDownloads = null;
            if (children != null) {
                for (IUpdateHandler<?> handler : children) {
                    handler.resetFailedDownloads();
                }
            }
        }

        /**
         * Retries failed downloads of all children.
         * WARNING: if anything like list can be modified, it should be synchronized outside !!
         */
        public boolean retryFailedDownloads(Iterable<? extends IUpdateHandler<?>> children) {
            // The children are checked again only when the state is unknown or failed; a false
            // result is kept.
            if (hasFailedDownloads == null || hasFailedDownloads) {
                // check children
                boolean failed = false;
                if (children != null) {
                    for (IUpdateHandler<?> handler : children) {
                        // do not put retry into || because it will cause the rest of children not to do retry
                        failed = handler.retryFailedDownloads() || failed;
                    }
                }
                hasFailedDownloads = failed;
            }
            return hasFailedDownloads;
        }

        public boolean isLoadChildrenComplete(Iterable<? extends IUpdateHandler<?>> children) {
            // A null or empty children list counts as complete. The first incomplete child stops
            // the scan.
            if (!isLoadChildrenComplete) {
                boolean result = true;
                if (children != null) {
                    for (IUpdateHandler<?> handler : children) {
                        if (!handler.isCompletelyLoaded()) {
                            result = false;
                            break;
                        }
                    }
                }
                isLoadChildrenComplete = result;
            }
            return isLoadChildrenComplete;
        }
    }


    int getUpdateInterval();

    void setUpdateInterval(int updateInterval);

    boolean isUpdateActive();

    void activateUpdate();

    /** recurrent update starts only if cache is expired */
    void activateUpdateIfExpired();

    void deactivateUpdate();

    void terminate();

    void restartUpdateInterval(int interval);

    void runUpdate();

    void markAccessed();

    /**
     * To load status of list of childs.
     */
    boolean isLoadComplete();
    
    /**
     * To load status of the element after running post processing tasks
     */
    boolean isCompletelyLoaded();
    
    /**
     * Resets failed download state
     */
    void resetFailedDownloads();
    
    /**
     * Retries failed downloads (service for other elements)
     */
    boolean retryFailedDownloads();

    /**
     * To load status of details of one list element.
     */
    long getLoadProgress();

    long getLoadSize();

    /**
     * Text displayed during the model is being loaded
     */
    String getLoadPostProcessLabel();

    boolean hasError();

    String getErrorText();

    void setErrorText(String errorText);

    boolean hasInfo();

    String getInfoText();

    void setInfoText(String infoText);

    boolean isTerminated();

    void addModelListener(IModelListener<Model> modelListener);

    void removeModelListener(IModelListener<Model> modelListener);

    List<IModelListener<Model>> cloneModelListeners();

    void addModelListeners(List<IModelListener<Model>> modelListeners);

    void dispatchUpdate(int updateType);

    void dispatchUpdate(int updateType, Runnable doneNotification);

    void dispatchUpdate(ModelUpdateInfo<Model> update);

    void dispatchUpdate(ModelUpdateInfo<Model> update, Runnable doneNotification);

    void dispatchNotification(String message);

    void dispatchFailure(String message, Throwable ex);

    void dispatchWarning(String message, Throwable ex);

}
