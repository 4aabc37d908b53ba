/*
 * Shows a video inside a widget by building a platform video presenter view for the model's media
 * file, wiring it to the widget, and adding it to the widget's container view. Model updates
 * rebuild the presenter when the media changes. The inner OnWidgetPlayListener turns presenter
 * events into widget state and forwards each one to an optional external playEventListener.
 * Playback needs two things: the widget must be started and the presenter must report prepared.
 * start() calls startVideo(), and onPrepared calls it again if the widget started first.
 * Transitions go through presenterState, and stop() or any rebuild tears the presenter down with
 * destroyVideo.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.WebVideoWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.actions.ActionsHandler;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Base class for widgets that starts video on selection during {@link #start()} and stops video on {@link #stop()}.
 */
public class VideoWidgetBase<Model extends WidgetModel<Model> & IVideoFile> extends WidgetBase<Model> implements IScalable, IWidgetChild, IClicksReporter  {
    
    /**
     * Modification time of the media when the presenter was last built, or 0 when there was no
     * media; isNewMedia compares it to catch a file rewritten at the same path.
     */
    private long lastModified;

    /**
     * Media file the current presenter was built for; together with lastModified it decides
     * whether an update needs a new presenter.
     */
    private File media;
    
    /**
     * Set by prepareTransitionFrom and never cleared in this class; once true, createVideo does
     * nothing and onPrepared neither starts playback nor forwards the event.
     */
    boolean isWidgetFinishing;

    /**
     * Prefix of the error text set when the model has no media; createVideo clears an existing
     * view error only if it has this prefix, so other errors survive a rebuild.
     */
    static final String ERROR_NO_MEDIA = "no media loaded";
    
    /**
     * Both flags are reset by destroyVideo; startVideo plays only when the video is prepared and
     * not yet started.
     */
    boolean isVideoPrepared;
    boolean isVideoStarted;
    
    IVideoPresenterView videoPresenterView;       
    
    /**
     * Starts uninitialized; the first updateItemView fills it from the base layout scale.
     */
    LayoutScale layoutScale = LayoutScale.noScale();
    
    /**
     * Frame size last reported by the player; updateVideoLayout acts only when it changes.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    
    /**
     * Incremented once per reportClick.
     */
    protected AtomicInteger clickCount = new AtomicInteger(0);

    /**
     * Callback stored by waitBeforeStart and cleared before it runs, so it fires at most once.
     */
    private Runnable onBeforeStartListener;

    /**
     * Becomes true on the first before-start event and stays true, so later waitBeforeStart calls
     * run their callback at once.
     */
    boolean isBeforeStartFired = false;

    /**
     * Copied from the transition configuration in prepareTransitionTo; when true, transitions
     * don't wait for prepared, and startVideo applies beforeTransitionTo itself.
     */
    boolean isSkipVideoReady;

    /**
     * Attached to each presenter in createVideo and detached in destroyVideo.
     */
    protected VideoWidgetBase<Model>.OnWidgetPlayListener playerListener = new OnWidgetPlayListener();

    /**
     * Optional external listener; each event reaches it after the widget's own handling.
     */
    protected IVideoPresenterView.IVideoPlayerListener playEventListener;
    
    public class OnWidgetPlayListener implements IVideoPresenterView.IVideoPlayerListener {

        protected VideoWidgetBase<Model> thisWidget = VideoWidgetBase.this;

        public OnWidgetPlayListener() {
            super();
        }

        @Override
        public void onPlayStarting(int width, int height) {
            // Clears any earlier error from both the model and the view once playback really
            // begins, then adapts the layout to the reported frame size.
            Model model = thisWidget.getModel();
            if (model != null) {
                model.setErrorText(null);
            }
            thisWidget.clearViewError();

            thisWidget.updateVideoLayout(width, height);
            
            if (playEventListener != null) {
                playEventListener.onPlayStarting(width, height);
            }
        }

        @Override
        public void onPlayError(String message, int what, int extra) {
            // The wrapped message is logged and shown on the view, while the external listener
            // receives the raw message and codes.
            String errorMessage = "Could not play video (" + message + ")";
            logError(errorMessage);
            thisWidget.setViewError(errorMessage);

            if (playEventListener != null) {
                playEventListener.onPlayError(message, what, extra);
            }
        }

        @Override
        public void onPlayEnd(TimeCounter counter) {
            // Order matters: subclass report first, then the external listener, then the model's
            // on-finish actions.
            thisWidget.reportPlayEnd(counter);
            if (playEventListener != null) {
                playEventListener.onPlayEnd(counter);
            }
            handleOnFinishTriggers();
        }

        @Override
        public void onPrepared() {
            if (isLogDebug()) {
                logDebug("prepare ready, calling state.onPrepared");
            }
            // The flag is set before presenterState is notified, which may release a pending
            // OnPrepareListener; if start() ran earlier and startVideo declined, playback starts
            // here.
            isVideoPrepared = true;
            thisWidget.presenterState.onPrepared();
            if (!isWidgetFinishing) {
                if (VideoWidgetBase.this.isStarted()) {
                    startVideo();
                }
                if (playEventListener != null) {
                    playEventListener.onPrepared();
                }
            }
        }

        @Override
        public void onSuspended() {
            thisWidget.presenterState.onSuspended();
        }

        @Override
        public void onBeforeStart() {
            thisWidget.fireOnBeforeStart();
        }

    }
    
    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> modelUpdateInfo) {
        Model model = getModel();

        // The first update takes the scale from the base class; updateScale pushes it to a
        // presenter if one exists.
        if (layoutScale.isNotInitialized()) {
            updateScale(super.getLayoutScale());
        }
        
        super.updateItemView(modelUpdateInfo);
        
        WidgetModel<Model> newModel = getModel();
        File newMedia = ((IMediaFile) newModel).getMedia();
        
        // Rebuilds the presenter and records the media and its time, so the next update compares
        // against this state.
        if (shouldRecreateVideo(model, newMedia, modelUpdateInfo)) { 
            this.media = newMedia;
            lastModified = newMedia != null ? newMedia.lastModified() : 0L;
            createVideo();
        }
        
    }

    /**
     * Recreate either when the model is completely loaded and the media differs, or whenever the
     * update carries the type code checked here, whatever the media.
     */
    private boolean shouldRecreateVideo(WidgetModel<Model> model, File newMedia, ModelUpdateInfo<? extends Model> modelUpdate) {
        if (model.isCompletelyLoaded() && isNewMedia(newMedia)) {
            return true;
        }
        return modelUpdate.hasUpdateType(278);
    }

    private boolean isNewMedia(File newMedia) {
        // The media is new when there is no presenter yet, the file differs under null-safe
        // equality, or the same file has a new time, e.g. lastModified moving from 1000 to 2000.
        return videoPresenterView == null || !ObjectUtils.equals(media, newMedia) || newMedia.lastModified() != lastModified;
    }
    
    @Override
    public void updateScale(LayoutScale scale) {
        // Only a changed scale is stored and sent to the presenter, along with the model size.
        if (scale.notEquals(layoutScale)) {
            this.layoutScale = scale;
            Model model = getModel();
            if (videoPresenterView != null && model != null) {
                videoPresenterView.updateRootScale(model.width, model.height, getLayoutScaleX(), getLayoutScaleY());
            }
        }
    }
    
    @Override
    public long getAutoDuration() {
        WidgetModel<Model> widgetModel = getModel();
        // Web-video models set to use video time take their duration from the presenter's
        // remaining milliseconds; all other models use the base value.
        if (widgetModel instanceof WebVideoWidgetModel && ((WebVideoWidgetModel)widgetModel).useVideoTimeForCreativeDuration()) {
            return videoPresenterView.getTimeLeftMilliseconds();
        } else {
            return super.getAutoDuration();
        }
    }
    
    private void createVideo() {
        if (isWidgetFinishing) {
            return;
        }
        // The old presenter is torn down first, which also resets the prepared and started flags.
        destroyVideo();
        Model model = getModel();
        // Without a model or container view nothing is built and no error is set.
        if (model != null && getPresenterView() != null) {
            File media = model.getMedia();
            if (media != null) {
                if (getViewError() != null && getViewError().startsWith(ERROR_NO_MEDIA)) {
                    clearViewError();
                }

                // Grants read permission to all users, not only the owner, before the file reaches
                // the player.
                media.setReadable(true, false);
                
                try {
                    videoPresenterView = createVideoPresenter(media);
                    videoPresenterView.setTargetStartTime(getStartTargetTime());
                    videoPresenterView.setKeepAspectRatio(model.keepAspectRatio);
                    // Listener, scale and looping are set before init(); volume is applied after
                    // it.
                    videoPresenterView.setPlayListener(playerListener);
                    videoPresenterView.setRootScale(model.width, model.height, getLayoutScaleX(), getLayoutScaleY());
                    videoPresenterView.setLooping(model.isLoopEnabled());
                    videoPresenterView.init();
                    videoPresenterView.setVolume(model.getSoundVolume()); 

                    if (isLogTrace()) {
                        logTrace("createVideoView: created  video view " + media.getAbsolutePath());
                    }

                    getPresenterView().addView(videoPresenterView);
                }
                catch (Throwable th) {
                    // A failed build leaves no presenter reference, so later calls see none, and
                    // the throwable goes on to the caller.
                    videoPresenterView = null;
                    logError("error creating video view");
                    throw th;
                }
            } 
            else {
                if (isLogDebug()) {
                    logTrace("createVideoView: mo media available " + getModel().getMedia());
                }
                // The error carries ERROR_NO_MEDIA plus the display name, so a later build that
                // has media clears it.
                setViewError(ERROR_NO_MEDIA + " " + getModel().getDisplayName());
            }
        }
    }
    
    private float getLayoutScaleX() {
        return layoutScale.getCompoundScaleX();
    }
    
    private float getLayoutScaleY() {
        return layoutScale.getCompoundScaleY();
    }
    
    @Override
    public void reportClick(IView.TouchEvent event) {
        // The message is built only when notifications or debug logging are on, and it shows the
        // count before this click is added.
        if (isNotifyOn() || AppContext.logger().isDebug(this)) {
            String message = "Registered click on video " + getModel().getMedia().getName() + ", widgetName = " + getModel().name + ", clickCount = " + clickCount;
            AppContext.logger().debug(this, message);
            showNotificationIfEnabled(message);
        }
        clickCount.incrementAndGet();
    }
    
    
    /**
     * Hook called from onPlayEnd before the event is forwarded; subclasses override it.
     */
    public void reportPlayEnd(TimeCounter time) {
        // no-op by default
    }
    
    /**
     * Overridable factory; the platform creates the view with this widget's view as parent.
     */
    public IVideoPresenterView createVideoPresenter(File media) {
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

        // When video readiness is skipped, this call is left to startVideo instead.
        if (videoPresenterView != null && !isSkipVideoReady) {
            videoPresenterView.setTargetStartTime(getStartTargetTime());
            videoPresenterView.beforeTransitionTo(type);
        }
    }

    

    /**
     * Stops playback and detaches the listener so late events don't reach the widget, then removes
     * the view and drops the reference; the flags reset even when there was no presenter.
     */
    private void destroyVideo() {
        if (videoPresenterView != null) {
            logTrace("destroyVideo " + videoPresenterView);
            videoPresenterView.stop();
            videoPresenterView.setPlayListener(null);
            videoPresenterView.removeFromParent();
            videoPresenterView = null;
        }
        isVideoStarted = false;
        isVideoPrepared = false;
    }
    
    /**
     * Only a changed size matters, and the scale is reapplied only when the model keeps aspect
     * ratio.
     */
    public void updateVideoLayout(int width, int height) {
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;
            WidgetModel<Model> model = getModel();
            if (videoPresenterView != null && model != null && model.keepAspectRatio) {
                videoPresenterView.setRootScale(model.width, model.height, getLayoutScaleX(), getLayoutScaleY());
            }
        }
    }

    public IVideoPresenterView.IVideoPlayerListener getPlayEventListener() {
        return playEventListener;
    }

    public void setPlayEventListener(IVideoPresenterView.IVideoPlayerListener playEventListener) {
        this.playEventListener = playEventListener;
    }

    private void handleOnFinishTriggers() {
        // A new handler is made on each call with the current model.
        new ActionsHandler(getModel(), this).handleOnFinish();
    }

    private void fireOnBeforeStart() {
        // Only the first event counts; the listener is taken and cleared before running.
        if (!isBeforeStartFired) {
            isBeforeStartFired = true;
            if (onBeforeStartListener != null) {
                Runnable listener = onBeforeStartListener;
                onBeforeStartListener = null;
                listener.run();
            }
        }
    }

    @Override
    public void waitBeforeStart(Runnable waitBeforeStartListener) {
        // Before the event fires, the callback is stored, and a second call replaces the first;
        // after it fires, the callback runs at once.
        if (!isBeforeStartFired) {
            this.onBeforeStartListener = waitBeforeStartListener;
        } else {
            waitBeforeStartListener.run();
        }
    }
    
    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener onPrepare, TransitionType type, TransitionConf transConf) {

        // A null configuration means readiness is not skipped.
        isSkipVideoReady  = transConf != null && transConf.isSkipVideoReady;

        // With a presenter and no skip, the transition waits until presenterState reports
        // prepared; otherwise the base class handles it.
        if (videoPresenterView != null && !isSkipVideoReady) {
            presenterState.setOnPreparedListener(onPrepare);
        } else {
            super.prepareTransitionTo(onPrepare, type, transConf);
        }
    }

    @Override
    public void prepareTransitionFrom(final ITransitionable.OnSuspendListener onSuspendListener, TransitionType type) {
        isWidgetFinishing = true;
        if (videoPresenterView != null) {
            presenterState.setOnSuspendedListener(onSuspendListener);
            // Waits for the presenter's suspended event; the flag passed is false only for COVER,
            // the same rule as switchSound in canTransitFrom.
            videoPresenterView.suspend(!TransitionType.COVER.equals(type));
        } else {
            super.prepareTransitionFrom(onSuspendListener, type);
        }
    }
    
    @Override
    public boolean canTransitTo(TransitionType type) {
        // Without a presenter, transitions are refused in both directions.
        if (videoPresenterView != null) {
            return videoPresenterView.canTransitTo();
        } else {
            return false;
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType type) {
        if (videoPresenterView != null) {
            boolean switchSound = !TransitionType.COVER.equals(type);
            return videoPresenterView.canTransitFrom(switchSound);
        } else {
            return false;
        }
    }

    public void startVideo() {
        if (videoPresenterView != null && !isVideoStarted && isVideoPrepared) {
            Model model = getModel();
            File media = getModel().getMedia();
            if (isLogDebug()) {
                logDebug("startVideo " + media + " " + (media != null ? media.length() + " bytes " : ""));
            }

            // Refreshes the start time and, when readiness was skipped, applies the default
            // transition type here, because beforeTransitionTo did not; then beforeStart, rescale
            // and start.
            videoPresenterView.setTargetStartTime(getStartTargetTime());
            if (isSkipVideoReady) {
                videoPresenterView.beforeTransitionTo(TransitionConf.DEFAULT.defaultType);
            }
            videoPresenterView.beforeStart();
            videoPresenterView.setRootScale(model.width, model.height, getLayoutScaleX(), getLayoutScaleY());
            videoPresenterView.start();
            isVideoStarted = true;
        }
        else {
            if (isVideoPrepared) {
                logDebug("startVideo: already started");
            } else {
                logDebug("startVideo: not ready yet");
            }
        }
    }
    
    @Override
    public void start() {
        // A suspended presenter blocks starting; if the video is not yet prepared, startVideo only
        // logs, and onPrepared starts playback later.
        if (!isStarted() && !presenterState.isSuspended()) {
            super.start();
            startVideo();
        }
    }

    @Override
    public void stop() {
        // With the play clock enabled, the presenter's sync latency offset is saved into the model
        // before teardown.
        if (isStarted() && appContext.getPlayClock().isEnabled()) {
            if (videoPresenterView != null) {
                Model model = getModel();
                if (model != null) {
                    model.setLastSyncLatencyOffset(videoPresenterView.getSyncLatencyOffset());
                }
            }
        }
        // The presenter is destroyed even if the widget never started; only a later updateItemView
        // builds a new one.
        destroyVideo();

        if (isStarted()) {
            super.stop();
            File media = getModel().getMedia();
            if (media != null) {
                logDebug("video stop " + getModel().getMedia().getName());
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    @Override
    public long getTransitionDuration() {
        // The duration comes from the shared store, not from the model.
        return appContext.getSharedStore().videoTransitionDuration();
    }
}
