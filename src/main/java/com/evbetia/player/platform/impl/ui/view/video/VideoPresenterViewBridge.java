/*
 * Exposes a VideoPresenterView through the platform-neutral IVideoPresenterView interface by
 * passing each call straight to that view. Arguments are converted only for the scale type.
 * Container behaviour comes from ContainerViewBridge, which is built around the same object the
 * public view field holds, so both refer to one view.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.io.File;

/**
 * The platform-neutral face of a VideoPresenterView.
 */
public class VideoPresenterViewBridge extends ContainerViewBridge implements IVideoPresenterView {

    /**
     * Final, so the bridge wraps the same view for its whole lifetime.
     */
    public final VideoPresenterView view;

    public VideoPresenterViewBridge(VideoPresenterView view) {
        super(view);
        // Assigned after super so both the base bridge and this field hold the one view passed in.
        this.view = view;
    }

    @Override
    public File getMedia() {
        return view.getMedia();
    }

    @Override
    public void setLooping(boolean looping) {
        view.setLooping(looping);
    }

    @Override
    public void init() {
        view.init();
    }

    /**
     * The video view needs nothing before a transition; it is prepared by init and beforeStart.
     */
    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
    }

    /**
     * Left empty, like beforeTransitionTo.
     */
    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
    }

    @Override
    public void setPlayListener(IVideoPlayerListener listener) {
        view.setPlayListener(listener);
    }

    @Override
    public void setTargetStartTime(long startTime) {
        view.setTargetStartTime(startTime);
    }

    @Override
    public long getSyncLatencyOffset() {
        return view.getSyncLatencyOffset();
    }

    @Override
    public boolean isCreateAheadMode() {
        return view.isCreateAheadMode();
    }

    /**
     * 0 while no player view exists.
     */
    @Override
    public int getTimeLeftMilliseconds() {
        // The player view is fetched on every call, and a null result gives 0 rather than a call
        // on null.
        IVideoPlayerView playerView = view.getVideoView();
        return playerView != null ? playerView.getTimeLeftMilliseconds() : 0;
    }

    @Override
    public void start() {
        view.start();
    }

    @Override
    public void stop() {
        view.stop();
    }

    @Override
    public void setKeepAspectRatio(boolean keepAspectRatio) {
        view.setKeepAspectRatio(keepAspectRatio);
    }

    @Override
    public void beforeStart() {
        view.beforeStart();
    }

    @Override
    public void setVolume(float vol) {
        view.setVolume(vol);
    }

    @Override
    public void suspend(boolean immediate) {
        view.suspend(immediate);
    }

    @Override
    public void setScaleType(ScaleAlignment horizontalScale, ScaleAlignment verticalScale) {
        // The two alignments are merged into one Android gravity value by
        // ViewBridge.scaleTypeToGravity before reaching the view.
        view.setScaleGravity(ViewBridge.scaleTypeToGravity(horizontalScale, verticalScale));
    }

    @Override
    public boolean canTransitTo() {
        return view.canTransitTo();
    }

    @Override
    public boolean canTransitFrom(boolean immediate) {
        // immediate is passed on unchanged, and the view makes the decision.
        return view.canTransitFrom(immediate);
    }

    @Override
    public void setRootScale(float unscaledWidth, float unscaledHeight, float scaleX, float scaleY) {
        // The unscaled size and both scale factors go through untouched.
        view.setRootScale(unscaledWidth, unscaledHeight, scaleX, scaleY);
    }

    @Override
    public void updateRootScale(float unscaledWidth, float unscaledHeight, float scaleX, float scaleY) {
        // Passed through like setRootScale, to the view's separate update method.
        view.updateRootScale(unscaledWidth, unscaledHeight, scaleX, scaleY);
    }
}
