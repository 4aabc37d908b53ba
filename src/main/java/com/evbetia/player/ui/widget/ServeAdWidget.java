/*
 * Shows one served ad. On the first update it suspends the model's ad rotation, takes the current
 * ad and shows its image or video media in a child widget. A stopper runnable posted on the view
 * ends the display after the media's timeline duration; a video end or error, stop, or an outgoing
 * transition can end it earlier. These endings either record an impression, when the play is
 * complete and its measured time is within 2000 ms of the expected duration, or show a skip
 * notice. Either way they then resume rotation and advance to the next slide, with isFinished
 * letting this happen at most once.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.servead.ServeAdDisplayData;
import com.evbetia.player.model.widget.servead.ServeAdWidgetModel;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.widget.base.ContainerWidget;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeCounter;
import com.evbetia.player.util.time.TimeProvider;

public class ServeAdWidget extends ContainerWidget<ServeAdWidgetModel> {

    ServeAdDisplayData displayData;
    IWidget<?> displayWidget;
    boolean isFinished, isVideo;
    /**
     * duration is the expected display time in ms; startElapsed is the time of the last
     * scheduleStop, used by getAutoDuration.
     */
    long duration, startElapsed;
    TimeCounter displayDuration = new TimeCounter(2000);
    /**
     * Per-instance id that pairs suspendRotation with resumeRotation on the model.
     */
    String playbackId = Strings.systemToString(this);

    @Override
    public void updateItemView(ModelUpdateInfo<? extends ServeAdWidgetModel> info) {
        if (info.hasUpdate()) {
            if (displayWidget == null) {
                super.updateItemView(info);

                ServeAdWidgetModel model = getModel();
                try {
                    // If the rotation cannot be suspended, the widget is marked finished and shows
                    // an error, without resuming rotation or switching slides.
                    model.suspendRotation(playbackId);
                } catch (Exception e) {
                    isFinished = true;
                    setViewError("Can't display: " + e.getMessage());
                    return;
                }

                displayData = model.getCurrentAd();
                WebMedia media = displayData.media;
                if (media == null) {
                    String skipReason = displayData.getSkipReason();
                    if (skipReason != null) {
                        // A recently queried ad returns without a notice or slide switch, leaving
                        // getAutoDuration to decide how long this slide lasts.
                        if (skipReason.startsWith("ad already queried recently")) {
                            return;
                        }
                    }
                    finishDisplay(skipReason);
                    return;
                }
                // The media is sized to this widget before the child is created, and its timeline
                // seconds become ms, so 15.5 gives 15500; only a video child gets the play
                // listener.
                if (media.getMediaType().isImageOrVideo()) {
                    media.setWidth(model.getWidth());
                    media.setHeight(model.getHeight());
                    media.keepAspectRatio = model.keepAspectRatio;
                    duration = (long) (1000 * displayData.media.getTimelineDuration());
                    displayWidget = super.createChildWidget(media);
                    isVideo = displayWidget instanceof VideoWidgetBase;
                    if (isVideo) {
                        setupVideo((VideoWidgetBase<?>) displayWidget);
                    }
                } else {
                    finishDisplay("can't display media of type " + media.getMediaType());
                }
            }
        }
    }

    /**
     * Replaces any pending stopper and restarts the timer, so the deadline counts from the latest
     * start, incoming transition or video start.
     */
    private void scheduleStop(long delay) {
        getView().removeCallbacks(stopper);
        getView().postDelayed(stopper, delay);
        startElapsed = TimeProvider.elapsedRealtime();
        displayDuration.reset();
        displayDuration.start();
    }

    /**
     * A timer expiry counts as a complete play measured by displayDuration.
     */
    Runnable stopper = () -> finishDisplay(true, null);

    /**
     * Skip path: a null reason falls back to this widget's error, and the notice, rotation resume
     * and slide switch run only the first time.
     */
    private void finishDisplay(String skipReason) {
        displayDuration.reset();
        if (!isFinished) {
            isFinished = true;
            getView().removeCallbacks(stopper);
            if (skipReason == null) {
                skipReason = getError();
            }
            showNotificationIfEnabled("Ad error, impression report was skipped: " + (skipReason == null ? "" : skipReason));
            getModel().resumeRotation(playbackId);
            switchToNextSlide();
        }
    }

    /**
     * The first reason found is, in order: no child, child error, incomplete play. The timing
     * check can then overwrite it: with no timer the reason becomes "didn't play", and a gap over
     * 2000 ms becomes "underrun" or "overrun". For example, a duration of 15000 with 12500
     * measured is an underrun, while 17500 is an overrun. Any reason leads to the skip path.
     */
    private void finishDisplay(boolean complete, TimeCounter durationTimer) {
        if (!isFinished) {
            displayDuration.end();
            getView().removeCallbacks(stopper);
            IModelPresenter displayWidget = this.displayWidget;
            String skipReason = null;
            if (displayWidget == null) {
                skipReason = "displayWidget is null";
            } else if (displayWidget.hasError()) {
                skipReason = this.displayWidget.getError();
            } else if (!complete) {
                skipReason = "skipped";
            } else {
                if (durationTimer == null) {
                    durationTimer = displayDuration;
                }
            }
            if (durationTimer != null) {
                long totalTime = durationTimer.getTotalTime();
                if (Math.abs(duration - totalTime) > 2000) {
                    if (duration - totalTime > 0) {
                        skipReason = "underrun";
                    } else {
                        skipReason = "overrun";
                    }
                }
            } else {
                skipReason = "didn't play";
            }
            if (skipReason != null) {
                finishDisplay(skipReason);
                return;
            }
            // Only a complete, on-time play records the impression.
            isFinished = true;
            ServeAdWidgetModel model = getModel();
            model.hitImpression(displayData);
            model.resumeRotation(playbackId);
            switchToNextSlide();
        }
    }

    @Override
    public void start() {
        super.start();
        scheduleStop(duration);
    }

    @Override
    public void deactivateOnStop() {
        // leave active on stop
    }

    @Override
    public void stop() {
        if (isStarted()) {
            finishDisplay(false, null);
        }
        super.stop();
    }

    @Override
    public void beforeTransitionTo(TransitionType transition) {
        super.beforeTransitionTo(transition);
        scheduleStop(duration);
    }

    @Override
    public void beforeTransitionFrom(TransitionType transition) {
        super.beforeTransitionFrom(transition);
        getView().removeCallbacks(stopper);
        finishDisplay(true, null);
    }

    @Override
    public long getAutoDuration() {
        if (!isFinished) {
            long elapsed = TimeProvider.elapsedRealtime() - startElapsed;
            if (displayData == null || displayData.media == null) {
                return elapsed < 2000 ? 100 : 0;
            }
            long left = duration - elapsed;
            return left > 0 ? left : 0;
        }
        return 0;
    }

    public void setupVideo(VideoWidgetBase<?> video) {
        video.setPlayEventListener(new VideoListener());
    }

    /**
     * Ties video events to the display: the start of playback resets the deadline, the end reports
     * the player's own timer, and an error takes the skip path.
     */
    public class VideoListener implements IVideoPresenterView.IVideoPlayerListener {

        private VideoListener() {
        }

        @Override
        public void onPlayStarting(int videoWidth, int videoHeight) {
            scheduleStop(duration);
        }

        @Override
        public void onBeforeStart() {

        }

        @Override
        public void onPrepared() {

        }

        @Override
        public void onPlayEnd(TimeCounter durationTimer) {
            finishDisplay(true, durationTimer);
        }

        @Override
        public void onPlayError(String error, int what, int extra) {
            finishDisplay(error);
        }

        @Override
        public void onSuspended() {
        }
    }
}
