/*
 * Shows a widget's media file as an image and tells the presenter when the image is ready.
 * updateItemView asks shouldRecreateImage whether the view must be rebuilt. If so, it destroys the
 * old view, builds one sized from the model, and starts an asynchronous load sized to the widget's
 * screen rectangle. A PhotoLoadListener gets the outcome and posts firePreparedInvoker on the
 * widget's view, on success and on failure, so presenterState always hears onPrepared. start, stop
 * and reportPlayEnd drive a play-time counter and reset a click counter that reportClick
 * increments.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.FileImageViewOptions;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Model must be both a widget model and a media file, so getMedia and the layout fields are both
 * available on it.
 */
public class ImageWidgetBase<Model extends WidgetModel<Model> & IMediaFile> extends WidgetBase<Model> implements IWidgetChild, IClicksReporter {


    protected IFileImageView view = null;
    /**
     * Measures how long the image is on screen: started by start only when there is no error,
     * reset on load failure, ended and reset by reportPlayEnd.
     */
    TimeCounter playCounter = new TimeCounter(2000);
    /**
     * Incremented once per reported click and zeroed on every load outcome and at play end.
     */
    protected AtomicInteger clickCount = new AtomicInteger(0);

    // keeping picture to check whether the image of Model has changed
    File media;
    // keeping that to detect file content change
    private long lastModified;

    boolean isPrepared = false;

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        // This reference is taken before super.updateItemView runs, and its width, height and
        // aspect settings size the new view; newMedia is read after the update.
        WidgetModel<Model> model = getModel();
        super.updateItemView(updateInfo);
        File newMedia = getModel().getMedia();

        if (shouldRecreateImage(updateInfo, model, newMedia)) {
            this.media = newMedia;
            // A missing file records 0, which matches what shouldRecreateImage computes for a null
            // file.
            this.lastModified = media != null ? media.lastModified() : 0L;
            // media could be null e.g. on interrupted download.
            if (media != null) {
                // The old view is detached and destroyed before its replacement is added, so the
                // presenter view holds one image view at a time.
                if (view != null) {
                    // detachImage from the previously set picture
                    view.removeFromParent();
                }
                if (view != null) {
                    view.destroy();
                    view = null;
                    isPrepared = false;
                }

                view = Platform.UI.createFileImageView(getPresenterView(), new FileImageViewOptions(media));

                view.setDimensions(model.width, model.height);
                view.setKeepAspectRatio(model.keepAspectRatio);
                view.setAdjustmentType(model.getAdjustmentType());

                getPresenterView().addView(view);

                if (AppContext.logger().isTrace(this)) {
                    AppContext.logger().trace(this, "loading image " + media.getName());
                }

                // estimate widget's size
                IWidgetChild parent = getParent();
                RootWidget root = parent.getRoot();

                // The load is sized to the widget's full-screen pixel rectangle. If that has no
                // area, the parent's rectangle is used, but only when the parent is itself a
                // widget; otherwise the empty rectangle is passed on.
                Rect screenRect = root.getFullScreenPixelRect(this);
                if (screenRect.width() <= 0 || screenRect.height() <= 0) {
                    IWidget parentWidget;
                    if (parent instanceof IWidget) {
                        parentWidget = (IWidget) parent;
                    } else {
                        parentWidget = null;
                    }
                    if (parentWidget != null) {
                        screenRect = root.getFullScreenPixelRect(parentWidget);
                    }
                }

                // The listener holds the widget only weakly, so a pending load does not keep a
                // destroyed widget reachable.
                view.setImageLoadListener(new PhotoLoadListener<>(this));
                view.loadImage(media.getAbsolutePath(), screenRect.width(), screenRect.height(), model.keepAspectRatio);
            } else if (!hasError()) {
                setViewError("no media loaded");
            }
        }
    }

    /**
     * Nothing is recreated until the model is completely loaded. With no view, or with a
     * different file or modification time, the view is always recreated. With the same file and
     * time, it is recreated only when the update carries type 278.
     */
    private boolean shouldRecreateImage(ModelUpdateInfo<? extends Model> updateInfo, WidgetModel<Model> model, File newMedia) {
        if (model.isCompletelyLoaded()) {
            if (view != null) {
                // Example: same file rewritten in place has a new lastModified, so the comparison
                // fails and the view is rebuilt; same file untouched falls through to the update
                // type check.
                if (ObjectUtils.equals(media, newMedia) && (newMedia != null ? newMedia.lastModified() : 0L) == lastModified) {
                    return updateInfo.hasUpdateType(278);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }



    /**
     * Posted rather than called directly, so onPrepared runs later on the view's queue instead of
     * inside the load callback.
     */
    Runnable firePreparedInvoker = new Runnable() {
        @Override
        public void run() {
            presenterState.onPrepared();
        }
    };

    public static class PhotoLoadListener<Model extends WidgetModel<Model> & IMediaFile> implements IFileImageView.IImageLoadListener {
        public WeakReference<ImageWidgetBase<Model>> widgetRef;

        public PhotoLoadListener(ImageWidgetBase<Model> widget) {
            widgetRef = new WeakReference<ImageWidgetBase<Model>>(widget);
        }

        @Override
        public void onSuccess(IFileImageView imageView) {
            // widgetRef is null once reset has run, so any callback after the first does nothing
            // for the widget.
            ImageWidgetBase<Model> widget = widgetRef != null ? widgetRef.get() : null;
            Model model = widget != null ? widget.getModel() : null;
            // Both the model's error text and the widget's view error are cleared, so a previously
            // failed image stops showing its message once a reload succeeds.
            if (widget != null && model != null) {
                widget.clickCount.set(0);
                widget.clearViewError();
                widget.onLoadSuccess();
                model.setErrorText(null);
                widget.setViewError(null);
                if (AppContext.logger().isTrace(widget)) {
                    if (model.getMedia() != null) {
                        AppContext.logger().trace(widget, "image ready, setting prepared state " + model.getMedia().getName());
                    } else if (model instanceof WebImage) {
                        String cacheName = ((WebImage) model).getCacheName();
                        AppContext.logger().warn(widget, "media is null in onSuccess " + cacheName);
                    } else {
                        AppContext.logger().warn(widget, "media is null in onSuccess " + model.getDisplayName());
                    }
                }
                widget.getView().post(widget.firePreparedInvoker);
            }

            // A listener is single-use; dropping the reference here ends its link to the widget
            // whatever the outcome.
            reset();
        }

        @Override
        public void onFailure(IFileImageView imageView, String reason) {
            ImageWidgetBase<Model> widget = widgetRef != null ? widgetRef.get() : null;
            if (widget != null) {
                // stop the clock!
                widget.playCounter.reset();

                widget.clickCount.set(0);
                // The message combines the model's display name, the decoder's reason and the file
                // name.
                widget.setViewError(widget.getModel().getDisplayName() + ": could not decode image (" + reason + ") " + widget.getModel().getMedia().getName());
                // still fire!
                widget.getView().post(widget.firePreparedInvoker);
            }

            if (AppContext.logger().isTrace(this)) {
                AppContext.logger().trace(this, "image error, setting prepared state");
            }
            reset();
        }

        public void reset() {
            if (widgetRef != null) {
                widgetRef.clear();
            }
            widgetRef = null;
        }
    }

    /**
     * Empty hook called from the load listener on success, before errors are cleared on the model.
     */
    public void onLoadSuccess() {
    }

    @Override
    public void reportClick(IView.TouchEvent touchEvent) {
        // The message is built only when notifications or debug logging are on; the count it shows
        // is the value before this click is added.
        if (isNotifyOn() || AppContext.logger().isDebug(this)) {
            String message = "Registered click on image " + getModel().getMedia().getName()
                    + ", widgetName = " + getModel().name
                    + ", clickCount = " + clickCount;
            AppContext.logger().debug(this, message);

            showNotificationIfEnabled(message);
        }
        clickCount.incrementAndGet();
    }

    @Override
    public void start() {
        // The counter is always reset, but it is started only without an error, so a failed image
        // accumulates no play time.
        if (!isStarted()) {
            if (isLogDebug()) {
				if (getModel() != null) {
					File media = getModel().getMedia();
					logDebug("starting image "+media + " "+(media != null ? ""+media.length()+" bytes " : ""));
				} else {
					logWarning("not initialized on start");
				}
			}
			playCounter.reset();
            if (!hasError()) {
                playCounter.start();
            }
            super.start();
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            // Play end is reported before super.stop, while the widget still counts as started.
            reportPlayEnd();
            super.stop();
        }
    }


    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener callback, TransitionType type, TransitionConf conf) {
        // With a view present, the callback is parked in presenterState and fires when the load
        // listener posts onPrepared; without one, the base class decides readiness.
        if (view != null) {
            presenterState.setOnPreparedListener(callback);
        } else {
            super.prepareTransitionTo(callback, type, conf);
        }
    }

    @Override
    public void destroy() {
        if (view != null) {
            view.removeFromParent();
            view.destroy();
            view = null;
        }
        super.destroy();
    }

    /**
     * end closes the current measurement and reset clears it, so the next start counts from zero;
     * clicks are zeroed along with it.
     */
    public void reportPlayEnd() {
        TimeCounter playCounter = getPlayCounter();
        playCounter.end();
        playCounter.reset();
        clickCount.set(0);
    }

    public TimeCounter getPlayCounter() {
        return playCounter;
    }

    public void setScaleType(ScaleAlignment scale) {
        if (view != null) {
            view.setScaleType(scale);
        }
    }

    public void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY) {
        if (view != null) {
            view.setScaleType(scaleTypeX);
            if (scaleTypeY != null) {
                // The plain scale is always applied first; the vertical scale type is added only
                // when given.
                view.setScaleType(scaleTypeX, scaleTypeY);
            }
        }
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        if (view != null) {
            view.setKeepAspectRatio(keepAspectRatio);
        }
    }
}
