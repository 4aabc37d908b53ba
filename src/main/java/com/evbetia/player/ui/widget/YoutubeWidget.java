/*
 * Hosts a platform-created YouTube view, rebuilt from the model's video id on each update. It is
 * either placed on the root widget's overlay or added inside this widget with margins. The view
 * stays hidden until the widget starts. Start, stop and a transition away drive playback, and
 * destroy releases the view. In overlay mode its size follows the root scale, and scale changes
 * re-run the root's overlay layout through the overlay's post queue.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class YoutubeWidget extends WidgetBase<YoutubeWidgetModel> implements IScalable, IWidgetChild {

    private IYoutubeView youtubeView;

    /**
     * Taken from the view when it is created; it decides where the view is added and whether
     * updateScale does anything.
     */
    private boolean isOverlay = false;

    public YoutubeWidget() {
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends YoutubeWidgetModel> update) {
        YoutubeWidgetModel model = getModel();
        if (model != null) {

            super.updateItemView(update);

            // The previous view is destroyed and detached before the new one replaces it, so an
            // update leaves only one view attached.
            if (youtubeView != null) {
                youtubeView.destroy();
                youtubeView.removeFromParent();
            }
            youtubeView = Platform.UI.createYoutubeView(getPresenterView(), model.getVideoId());
            isOverlay = youtubeView.isOverlay();
            youtubeView.setErrorListener(new ErrorListener());
            youtubeView.setVisible(false);

            if (isOverlay) {
                RootWidget root = getRoot();
                youtubeView.setBackground(model.getBackgroundFill(), model.getFrameStroke());
                // The overlay view sits outside this widget, so its size is the model size times
                // the root scale; for example, width 640 at root scale 1.5 gives 960.
                youtubeView.setDimensions(model.width * root.getRootScaleX(), model.height * root.getRootScaleY());
                root.getOverlay().addView(youtubeView);
            } else {
                youtubeView.setDimensions(model.width, model.height);
                addViewWithMargins(youtubeView);
            }
            // start() skips a running widget, so a view replaced while running is started here.
            if (isStarted()) {
                youtubeView.setVisible(true);
                youtubeView.start();
            }
        }
    }

    @Override
    public void updateBackground() {
        // opaque black
        getModel().setSolidBackgroundColor(-16777216);
        // The model's background is overwritten on every call, before the base class applies it.
        super.updateBackground();
    }

    @Override
    public void start() {
        if(!isStarted()) {
            super.start();
            // youtubeView is used without a null check, so start needs an earlier updateItemView
            // with a non-null model.
            youtubeView.setVisible(true);
            youtubeView.start();
        }
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType type) {
        // Playback is stopped before the base transition is prepared.
        stop();
        super.prepareTransitionFrom(listener, type);
    }

    @Override
    public void stop() {
        if(isStarted()) {
            super.stop();
            youtubeView.stop();
        }
    }

    @Override
    public void destroy() {
        if(youtubeView != null) {
            youtubeView.destroy();
            // Cleared so that a later updateItemView does not destroy this view again and
            // updateScale skips it.
            youtubeView = null;
        }
        super.destroy();
    }

    private void updateOverlayLayout() {
        getRoot().setOverlayLayout(youtubeView, getModel());
    }

    @Override
    public void updateScale(LayoutScale layoutScale) {
        if(isOverlay && youtubeView != null) {
            // The layout runs later, on the overlay's queue; non-overlay views need no handling
            // here.
            getRoot().getOverlay().post(this::updateOverlayLayout);
        }
    }

    public boolean isOverlay() {
        return isOverlay;
    }

    public class ErrorListener implements IYoutubeView.YoutubeErrorListener {
        private ErrorListener() {}

        @Override
        public void onShowError(String message) {
            setViewError(message);
        }
    }
}
