/*
 * Photo widget whose picture is either a WebImage built from a URL in the render data or its own
 * default media. Two calls must both happen before the image starts: initUpdateHandler (handler
 * ready) and setRenderData (URL known). They may come in either order or from different threads.
 * Under initSync, whichever call comes second starts the image or, with no URL, may report
 * LOAD_COMPLETE. The volatile flags let media, loading and lifecycle queries read this state
 * outside the lock; the lifecycle methods also drive the current WebImage.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.WebImage;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Photo widget whose image URL arrives as render data; it shows a WebImage when a URL is given,
 * otherwise its own media file (the default image), if any.
 */
public class PhotoRenderWidgetModel extends PhotoWidgetModel implements IRenderTargetModel {

    /**
     * Null when the render data had no URL, in which case the default image applies.
     */
    private volatile CharSequence url;

    /**
     * Current image for the latest URL; replaced, not reused, when a new URL arrives.
     */
    private volatile WebImage webImage;

    /**
     * Set once the update handler exists.
     */
    private volatile boolean isDefaultInitialized = false;

    /**
     * True once the render data has been acted on: the image was started, or there is no URL.
     * Until then getMedia returns null and load checks report not finished.
     */
    private volatile boolean isRenderDataInitialized = false;

    /**
     * True after setRenderData has run at least once, even with a null URL.
     */
    private volatile boolean isRenderDataSet = false;

    /**
     * Guards the handshake between initUpdateHandler and setRenderData. Whichever of the two runs
     * second starts the image or marks the render data ready.
     */
    private final Object initSync = new Object();

    /**
     * A single instance, so it can be removed from an old image before that image is dropped.
     */
    private final IAsyncModelListener<WebImage> imageListener = new IAsyncModelListener<WebImage>() {
        @Override
        public boolean onBeforeUpdate(ModelUpdateInfo<? extends WebImage> info) {
            // Child updates are forwarded through the handler of the image's model: clones share this listener.
            info.getSource().getParent().getUpdateHandler().dispatchUpdate(info.getUpdateType());
            return false;
        }

        @Override
        public void onUpdate(ModelUpdateInfo<? extends WebImage> info) {
        }
    };

    @Override
    public void initUpdateHandler() {
        // Widgets without default media get a plain notifying handler, since there is no file of
        // their own to load.
        if (hasDefaultImage()) {
            super.initUpdateHandler();
        } else {
            setUpdateHandler(new NotifyUpdateHandler<PhotoWidgetModel>(this));
        }
        synchronized (initSync) {
            isDefaultInitialized = true;
            // setRenderData already ran, so this call is second and must finish the handshake.
            if (isRenderDataSet) {
                if (url != null) {
                    initRenderImage();
                } else {
                    isRenderDataInitialized = true;
                    // No URL and the widget's own loading is done, so no image will ever report
                    // completion; it is reported here.
                    if (super.isLoadComplete()) {
                        dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
                    }
                }
            }
        }
    }

    @Override
    public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
        // The data must be a CharSequence or null; anything else fails this cast.
        url = (CharSequence) data;
        if (url != null) {
            // The previous image is detached and stopped first, so its late updates no longer
            // reach this widget.
            WebImage old = webImage;
            if (old != null) {
                old.removeModelListener(imageListener);
                old.deactivateUpdate();
                old.terminate();
            }
            // The image id joins the widget's render id and the given id with a dot, e.g. render
            // id r and id 3 give r.3.
            WebImage image = new WebImage(displayLabel, url, cachePrefix, getRenderId() + "." + id);
            image.setParent(this);
            webImage = image;
            synchronized (initSync) {
                // Set under the lock once url and image are assigned, so initUpdateHandler sees them.
                isRenderDataSet = true;
                // Cleared so initRenderImage starts the new image, even if an earlier one was
                // started.
                isRenderDataInitialized = false;
                // If the handler is not ready yet, initUpdateHandler starts the image when it
                // runs.
                if (isDefaultInitialized) {
                    initRenderImage();
                }
            }
        } else {
            synchronized (initSync) {
                isRenderDataSet = true;
                // With no URL there is nothing to start, so the render data counts as handled at
                // once.
                isRenderDataInitialized = true;
                if (isDefaultInitialized && super.isLoadComplete()) {
                    dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
                }
            }
        }
    }

    /**
     * Both callers hold initSync, and the flag makes this a test-and-set, so one image is never
     * started twice.
     */
    private void initRenderImage() {
        if (!isRenderDataInitialized) {
            isRenderDataInitialized = true;
            WebImage image = webImage;
            image.addModelListener(imageListener);
            // The image is initialized with the widget's order, then its update is run directly.
            image.init(getOrder());
            image.runUpdate();
        }
    }

    public CharSequence getUrl() {
        return url;
    }

    /**
     * Whether the widget has a media file of its own to show when no URL is given.
     */
    public boolean hasDefaultImage() {
        String key = getMediaKey();
        // A blank key, or one of three characters or fewer, counts as no default image.
        return !StringUtils.isBlank(key) && key.length() > 3;
    }

    private boolean isImageUsable() {
        WebImage image = webImage;
        return image != null && !image.hasError();
    }

    @Override
    public File getMedia() {
        // Nothing is shown before the render data is handled, so the default image does not flash
        // before a URL image.
        if (!isRenderDataInitialized) {
            return null;
        }
        if (url != null) {
            // With a URL, a failed image gives no media rather than falling back to the default.
            return isImageUsable() ? webImage.getMedia() : null;
        }
        return hasDefaultImage() ? super.getMedia() : null;
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        WebImage image = webImage;
        if (image != null) {
            image.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        // The guard keeps a repeated activation from activating the image again; deactivateUpdate
        // mirrors it.
        if (!isUpdateActive()) {
            super.activateUpdate();
            WebImage image = webImage;
            if (image != null) {
                image.activateUpdate();
            }
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isUpdateActive()) {
            super.activateUpdateIfExpired();
            WebImage image = webImage;
            if (image != null) {
                image.activateUpdateIfExpired();
            }
        }
    }

    @Override
    public void deactivateUpdate() {
        if (isUpdateActive()) {
            super.deactivateUpdate();
            WebImage image = webImage;
            if (image != null) {
                image.deactivateUpdate();
            }
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        WebImage image = webImage;
        if (image != null) {
            image.terminate();
        }
    }

    @Override
    public synchronized void resetFailedDownloads() {
        super.resetFailedDownloads();
        WebImage image = webImage;
        if (image != null) {
            image.resetFailedDownloads();
        }
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        boolean result = super.retryFailedDownloads();
        WebImage image = webImage;
        if (image != null) {
            // The image's call comes first, so it retries even when the widget's own retry already
            // returned true.
            result = image.retryFailedDownloads() || result;
        }
        return result;
    }

    /**
     * With no URL, the widget is complete once initialized and its default image (if any) is
     * loaded. With a URL but a missing or failed image, it is never complete.
     */
    @Override
    public boolean isCompletelyLoaded() {
        // Incomplete until the render data is handled. With a URL, only the image's state counts.
        if (!isRenderDataInitialized) {
            return false;
        }
        if (url == null) {
            return !hasDefaultImage() || super.isCompletelyLoaded();
        }
        return isImageUsable() && webImage.isCompletelyLoaded();
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // With a usable image, finishing depends on the image. Otherwise it is finished once the
        // render data is handled.
        if (isRenderDataInitialized && isImageUsable()) {
            return webImage.isLoadingElementsFinished();
        }
        return isRenderDataInitialized;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        // The widget always lists itself. Its image's elements, or its own when no usable image
        // exists, follow only after the render data is handled.
        loadingList.add(new ModelLoadInfo(this));
        if (isRenderDataInitialized) {
            if (isImageUsable()) {
                webImage.getLoadingElements(loadingList);
            } else {
                super.getLoadingElements(loadingList);
            }
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        WebImage image = webImage;
        if (image != null) {
            image.markAccessed();
        }
    }
}
