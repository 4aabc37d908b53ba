/*
 * Presents a video playlist item by building a platform video view for the model's media file,
 * adding it to the presenter's view, and removing it again on stop. createVideo runs from model
 * updates once loading completes, or lazily from start, and it always calls destroyVideo first, so
 * videoPresenterView holds at most one view. The transition hooks forward to that view when it
 * exists and fall back to the superclass when it does not. The inner listener relays preparation
 * and suspension to presenterState, and play results to error display and play reporting. The size
 * stored by setSize is applied when a view is created and pushed to an existing view when it
 * changes.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.MediaItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoItemPresenter extends PlaylistItemPresenter<VideoItem> implements ISizeable {
    /**
     * Prefix of the view error set when the model has no media file; createVideo clears a view
     * error only when it starts with this prefix, so other errors survive a rebuild.
     */
    public static final String ERROR_NO_MEDIA = "no media loaded";
    
    IVideoPresenterView videoPresenterView;
    protected OnPresenterPlayListener playerListener = new OnPresenterPlayListener(); 
    
    /**
     * Last size given to setSize; zero means no size yet, and createVideo applies a root scale
     * only when both dimensions are positive.
     */
    int width = 0;
    int height = 0;

    public VideoItemPresenter(ScreenPresenter containerPresenter) {
        super(containerPresenter);
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends VideoItem> updateInfo) {
        // Builds the view only once the model reports its load complete and no view exists yet, so
        // later updates do not rebuild a running view.
        if (videoPresenterView == null && getModel().isLoadComplete())
            createVideo();
    }

    public void createVideo() {
        // Releasing any previous view first keeps repeated calls from stacking views in the
        // presenter view.
        destroyVideo();

        VideoItem videoItem = getModel();
        if (videoItem == null || getPresenterView() == null)
            return;
        File media = videoItem.getMedia();
        if (media != null) {
            String viewError = getViewError();
            // Only the missing-media error that this method set earlier is cleared, now that the
            // media has arrived.
            if (viewError != null && viewError.startsWith(ERROR_NO_MEDIA))
                clearViewError();

            // Grants read permission to all users, not only the owner, before the file goes to the
            // platform view; the boolean result is ignored.
            media.setReadable(true, false);
            videoPresenterView = createVideoPresenter(media);
            // The listener, scale, volume and root scale are all set before init() and before the
            // view is added to the presenter view.
            videoPresenterView.setPlayListener(playerListener);
            ScaleAlignment scaleTypeX = videoItem.getScaleTypeX();
            ScaleAlignment scaleTypeY = videoItem.getScaleTypeY();
            // If both scale types are null, setScaleType is not called and the view keeps its own
            // setting; if only Y is null, X is kept and Y becomes FIT_CENTER.
            if (scaleTypeX != null || scaleTypeY != null) {
                // fall back to FIT_CENTER for the axis
                // that has no scale type
                if (scaleTypeX == null)
                    scaleTypeX = ScaleAlignment.FIT_CENTER;
                if (scaleTypeY == null)
                    scaleTypeY = ScaleAlignment.FIT_CENTER;
                videoPresenterView.setScaleType(scaleTypeX, scaleTypeY);
            }
            videoPresenterView.setVolume(videoItem.getSoundVolume());
            if (width > 0 && height > 0)
                videoPresenterView.setRootScale(width, height, 1.0f, 1.0f);
            videoPresenterView.init();
            getPresenterView().addView(videoPresenterView);
        } else {
            // No view is created here, so videoPresenterView stays null and the transition methods
            // below take their no-view branches.
            setViewError(ERROR_NO_MEDIA + " " + getModel().getDisplayName());
        }
    }

    public IVideoPresenterView createVideoPresenter(File media) {
        // Overridable factory used by createVideo; it delegates view creation to the platform UI
        // layer.
        return Platform.UI.createVideoView(getView(), media);
    }
    
    @Override
    public void beforeTransitionFrom(TransitionType type) {
        super.beforeTransitionFrom(type);
        if (videoPresenterView != null) {
            videoPresenterView.beforeTransitionFrom(type);
        }
    }
    
    @Override
    public void beforeTransitionTo(TransitionType type) {
        super.beforeTransitionTo(type);
        if (videoPresenterView != null) {
            videoPresenterView.beforeTransitionTo(type);
        }
    }

    public void destroyVideo() {
        if (videoPresenterView != null) {
            // Stops playback and detaches the listener before removing the view, so this presenter
            // gets no further callbacks from the discarded view.
            videoPresenterView.stop();
            videoPresenterView.setPlayListener(null);
            videoPresenterView.removeFromParent();
            videoPresenterView = null;
        }
    }

    @Override
    public void start() {
        // The guard makes a second start a no-op while the item is already started.
        if (!isStarted()) {
            super.start();

            if (getModel().getMedia() != null) {
                File mediaFile = getModel().getMedia();
                if (isLogDebug())
                    logDebug("starting video " + mediaFile + " " + (mediaFile != null ? mediaFile.length() + " bytes " : ""));
                // stop destroys the view, so a start after a stop rebuilds it here; the view is
                // also built here when the model was not yet loaded at update time.
                if (videoPresenterView == null)
                    createVideo();
                // createVideo can still leave the view null, for example when there is no
                // presenter view.
                if (videoPresenterView != null) {
                    videoPresenterView.beforeStart();
                    videoPresenterView.start();
                }
            } else
                logError("video start - no media");
        }
    }

    @Override
    public void stop() {
        // destroyVideo runs even when the item was never started, so a view that updateItemView
        // built ahead of start is also released.
        destroyVideo();

        if (isStarted()) {
            super.stop();
            if (getModel().getMedia() != null)
                logDebug("video stop " + getModel().getMedia().getName());
        }
    }
    
    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener prepareListener, TransitionType transition, TransitionConf transitionConf) {
        // With a view, readiness is reported asynchronously: the listener is stored in
        // presenterState, which is notified when the view calls onPrepared on
        // OnPresenterPlayListener.
        if (videoPresenterView != null){
            presenterState.setOnPreparedListener(prepareListener);
        } else {
            super.prepareTransitionTo(prepareListener, transition, transitionConf);
        }
        
    }
    
    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendListener, TransitionType transition) {
        if (videoPresenterView != null) {
            presenterState.setOnSuspendedListener(suspendListener);
            // The suspend flag is true for every transition type except COVER; canTransitFrom
            // passes the same flag to the view.
            videoPresenterView.suspend(!TransitionType.COVER.equals(transition));
        } else {
            super.prepareTransitionFrom(suspendListener, transition);
        }
    }
    
    @Override
    public boolean canTransitTo(TransitionType transition) {
        // Without a video view the item never reports itself ready, for example when the media was
        // missing.
        return videoPresenterView != null ? videoPresenterView.canTransitTo() : false;
    }
    
    @Override
    public boolean canTransitFrom(TransitionType transition) {
        return videoPresenterView != null ? videoPresenterView.canTransitFrom(!TransitionType.COVER.equals(transition)) : false;
    }

    public class OnPresenterPlayListener implements IVideoPresenterView.IVideoPlayerListener {

        VideoItemPresenter thisPresenter = VideoItemPresenter.this;

        @Override
        public void onPlayStarting(int videoWidth, int videoHeight) {
            VideoItem model = getModel();
            if (model != null) {
                model.setErrorText(null);
            }
            clearViewError();
        }

        @Override
        public void onPlayError(String errorMessage, int category, int extra) {
            // For example, order key 3 and error "timeout" give "Playlist item 3: could not play
            // video (timeout)", which is logged and shown as the view error.
            String message = "Playlist item " + getModel().getOrderKey() + ": could not play video (" + errorMessage + ")";

            logError(message);
            thisPresenter.setViewError(message);
        }

        @Override
        public void onPlayEnd(TimeCounter playCounter) {
            thisPresenter.reportPlayEnd(playCounter);
        }

        @Override
        public void onPrepared() {
            thisPresenter.presenterState.onPrepared();
        }

        @Override
        public void onBeforeStart() {
        }

        @Override
        public void onSuspended() {
            thisPresenter.presenterState.onSuspended();
        }
    }

    public void reportPlayEnd(TimeCounter playCounter) {
        // Ends the counter and reports only if reporting is enabled, at least one play was counted
        // and screenPresenter exists. The counter is reset in every case, so the next play starts
        // from zero.
        playCounter.end();
        MediaItem media = getModel();
        ImpressionData impression = media.getImpressionData();
        impression.enablePlayCount(isPlayReportEnabled());
        
        if (impression.isReportingEnabled() && playCounter.getCount() > 0 && screenPresenter != null) {
            logDebug("report play end " + playCounter.getCount() + " " + playCounter.getTotalTime());
            screenPresenter.reportItemPlay(media.getPlaylistKey(), media.getCreativeKey(), media.getMediaKey(), ImpressionData.MediaTypes.video.name(), playCounter.getTotalTime(), 
                    playCounter.getCount(), media.getImpressionData() );
        } else if (playCounter.getCount() > 0){
            logDebug("skip report play end (reporting disabled) " + playCounter.getCount() + " " + playCounter.getTotalTime());
        }
        playCounter.reset();
    }

    @Override
    public long getTransitionDuration() {
        // Uses the duration from the shared store instead of the interface default of -1.
        return appContext.getSharedStore().videoTransitionDuration();
    }

    @Override
    public void setSize(int width, int height) {
        // Acts only on a real change; an existing view is rescaled here, while a view built later
        // gets the stored size through setRootScale in createVideo.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            if (videoPresenterView != null)
                videoPresenterView.updateRootScale(width, height, 1.0f, 1.0f);                
        }
    }
}
