/*
 * Presents a photo item. Once its media has loaded, it creates a single image view and decodes the
 * file at full-screen pixel size. Transition readiness is held back until the load listener
 * reports success or failure. Play time is counted from start and reported on stop.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.FileImageViewOptions;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.jetbrains.annotations.Nullable;

public class PhotoItemPresenter extends PlaylistItemPresenter<PhotoItem>
        implements ISizeable {
    
    /**
     * Created at most once, after the model has finished loading, and released in destroy.
     */
    private IFileImageView view = null;

    int displayWidth = 0;
    int displayHeight = 0;

    TimeCounter playCounter = new TimeCounter(2000L);

    public PhotoItemPresenter(ScreenPresenter playlistPresenter) {
        super(playlistPresenter);
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends PhotoItem> updateInfo) {

        // Returns while the media is not loaded yet, so a later update creates the view. It also
        // returns once a view exists, so the view is never built twice.
        if(view != null || !getModel().isLoadComplete()) {
            return;
        }

        PhotoItem photoItem = getModel();
        File media = photoItem.getMedia();

        FileImageViewOptions options = new FileImageViewOptions(media);

        view = Platform.UI.createFileImageView(getPresenterView(), options);
        view.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        view.setKeepAspectRatio(true);

        ScaleAlignment scaleX = photoItem.getScaleTypeX();
        ScaleAlignment scaleY = photoItem.getScaleTypeY();

        // If only one axis has a scale type, the other defaults to FIT_CENTER. If neither has one,
        // the view keeps its default scaling.
        if (scaleX != null || scaleY != null) {
            if(scaleX == null) {
                scaleX = ScaleAlignment.FIT_CENTER;
            }
            if(scaleY == null) {
                scaleY = ScaleAlignment.FIT_CENTER;
            }
            view.setScaleType(scaleX, scaleY);
        }

        getPresenterView().addView(view);

        // The decode size is the full-screen pixel rect, not the size of this item.
        Rect targetRect = getFullScreenPixelRect();

        view.setImageLoadListener(new PhotoLoadListener(this));

        view.loadImage(media.getAbsolutePath(),
                targetRect.width(), targetRect.height(), true);
    }

    @Override
    public void setSize(int width, int height) {

        // Ignores non-positive sizes and unchanged sizes. Stored values are raised to at least 16,
        // so a width of 10 becomes 16.
        if( (displayWidth != width || displayHeight != height) && width > 0 && height > 0 ) {
            this.displayWidth = Math.max(width, 16);
            this.displayHeight = Math.max(height, 16);
        }
    }

    @Override
    public void start() {

        // Returns if already started, so repeated starts do not reset the counter.
        if(isStarted()) {
            return;
        }

        if(isLogDebug()) {
            if(getModel()!=null) {
                File media = getModel().getMedia();
                if(isLogDebug()) {
                    logDebug("starting image "+media+" "+(media!=null?media.length()+" bytes ":""));
                }
            } else {
                logWarning("not initialized on start");
            }
        }

        playCounter.reset();

        // An item with an error does not count play time.
        if(!hasError()) {
            playCounter.start();
        }

        super.start();
    }

    @Override
    public void stop() {
        // Play is reported only for a started item, and before super.stop changes the started
        // state.
        if(isStarted()) {
            reportPlayEnd(playCounter);
            super.stop();
        }
    }

    /**
     * The stored listener is called through presenterState.onPrepared, which PhotoLoadListener
     * triggers on both success and failure. This means a failed image still lets the transition go
     * ahead.
     */
    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener onPreparedListener, TransitionType transitionType, TransitionConf conf) {
        //if this view is not loaded yet, delay onPrepare callback
        presenterState.setOnPreparedListener(onPreparedListener);
    }

    @Override
    public void destroy() {
        // The base class is destroyed first, then the image view is destroyed and detached.
        super.destroy();

        if(view != null) {
            view.destroy();
            view.removeFromParent();
            view = null;

        } else {
            logDebug("photo item destroy(): no view to destroy");
        }
    }

    /**
     * Ends the counter, reports image play when reporting is enabled and at least one play was
     * counted, then resets the counter. The model must be non-null here.
     */
    public void reportPlayEnd(TimeCounter counter){

        counter.end();

        PlaylistItem item = getModel();

        ImpressionData impressionData = item.getImpressionData();
        impressionData.enablePlayCount(isPlayReportEnabled());
        if(impressionData.isReportingEnabled() && counter.getCount()>0) {
            if(screenPresenter!=null) {
                logDebug("report play end "+counter.getCount()+" "+counter.getTotalTime());
                screenPresenter.reportItemPlay(item.getPlaylistKey(), item.getCreativeKey(), item.getMediaKey(),
                        ImpressionData.MediaTypes.image.name(), counter.getTotalTime(), counter.getCount(),
                        item.getImpressionData());
            }
        }

        counter.reset();
    }

    public TimeCounter getPlayerCounter(){
        return playCounter;
    }

    /**
     * Holds the presenter through a weak reference, so a pending image load does not keep a
     * discarded presenter alive.
     */
    public static class PhotoLoadListener implements IFileImageView.IImageLoadListener {

        public WeakReference<PhotoItemPresenter> presenterRef;

        public PhotoLoadListener(PhotoItemPresenter presenter) {
            this.presenterRef = new WeakReference<PhotoItemPresenter>(presenter);
        }

        @Override
        public void onSuccess(IFileImageView view) {

            PhotoItemPresenter presenter = getPresenter();
            if (presenter!=null) {
                // Clears any earlier error state before signalling readiness, so a reload that
                // succeeds shows as valid.
                presenter.clearViewError();
                PhotoItem item = presenter.getModel();
                if(item!=null) {
                    item.setErrorText(null);
                }
                presenter.setViewError(null);
                presenter.presenterState.onPrepared();
            }

            // After reset(), getPresenter() returns null, so the listener acts on its presenter at
            // most once.
            reset();
        }

        @Nullable
        public final PhotoItemPresenter getPresenter() {

            Reference<PhotoItemPresenter> ref = presenterRef;
            if (ref != null) {
                return ref.get();
            } else {
                return null;
            }
        }

        @Override
        public void onFailure(IFileImageView view, String errorReason) {

            PhotoItemPresenter presenter = getPresenter();
            if (presenter != null) {
                // fallback if something went wrong with loading
                presenter.playCounter.reset();
                presenter.setViewError(presenter.getModel().getDisplayName()+": could not decode image ("+errorReason+")");
                presenter.presenterState.onPrepared();
            }

            reset();
        }

        /**
         * Drops the presenter reference. Later callbacks then find no presenter and do nothing.
         */
        public void reset() {
            if (presenterRef != null) {
                presenterRef.clear();
            }
            presenterRef = null;
        }
    }
}
