/*
 * Presents a composite playlist item by building a RootWidget from the item's content object. The
 * widget is placed in a full-size content container with a full-size touch overlay on top.
 * Lifecycle, size and transition calls are forwarded to the widget, and the presenter answers them
 * itself when no widget exists. Play time is counted between start and stop and reported as
 * content on stop. Child widgets report their own plays through reportWidgetPlay, which adds this
 * item's keys.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

public class CompositeItemPresenter extends PlaylistItemPresenter<CompositeItem>
               implements ISizeable {

    /**
     * Null until content is available. When it is null, the transition calls below answer right
     * away.
     */
    RootWidget rootWidget;
    /**
     * The last content object used. It is compared by identity, so only a different object
     * triggers a rebuild.
     */
    RootWidgetModel rootWidgetModel;

    /**
     * Cached size, handed to a widget created later so it starts with the latest size. Both start
     * at 0.
     */
    int width = 0;
    int height = 0;
    TimeCounter playCounter = new TimeCounter(2000L);

    public CompositeItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);

    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends CompositeItem> updateInfo){

        CompositeItem compositeItem = getModel();
        IContainerView containerView = getPresenterView();

        // Returns when no content is present or the content object is unchanged. This keeps
        // repeated updates from rebuilding the widget.
        if (compositeItem.playerContent==null || rootWidgetModel == compositeItem.playerContent.contentObject) {
            return;
        }

        // A previous widget is stopped, destroyed and detached before it is replaced, so two
        // widgets never share the container.
        if(rootWidget != null) {
            logError("root view expected to be  null, destroying");

            rootWidget.stop();
            rootWidget.destroy();
            containerView.removeView(rootWidget.getView());
            rootWidget = null;
        }

        rootWidgetModel = compositeItem.playerContent.contentObject;
        // A null content object leaves no widget. rootWidgetModel is now null, so a later non-null
        // object still triggers a build.
        if(rootWidgetModel==null) {
            return;
        }


        IPlatformUI platformUI = Platform.UI;

        IContainerView rootContainer = platformUI.createContainerView(containerView);
        rootContainer.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);

        // Added after rootContainer, so this overlay sits above the widget content.
        IContainerView touchMaskContainer = platformUI.createContainerView(containerView);
        touchMaskContainer.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        touchMaskContainer.setIsOverlay();


        rootWidget = new RootWidget(this, rootContainer, touchMaskContainer);
        rootWidget.setSize(width, height);

        IView rootView = rootWidget.createView(containerView, rootWidgetModel);
        rootContainer.addView(rootView, 0);

        containerView.addView(rootContainer);
        containerView.addView(touchMaskContainer);

        // If the item was already started when its content arrived, the new widget starts at once
        // and play time starts counting.
        if(isStarted()) {
            rootWidget.start();
            playCounter.start();
        }
    }

    @Override
    public void setSize(int width, int height) {
        // Only a real change is stored and passed to the widget.
        if(width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if(rootWidget != null ) {
                rootWidget.setSize(width, height);
            }
        }
    }

    @Override
    public void start() {

        // The counter is reset before starting, and it starts only when a widget exists, so an
        // item without content counts no time.
        playCounter.reset();

        super.start();

        if(rootWidget!=null) {
            rootWidget.start();
            playCounter.start();
        }
    }

    @Override
    public void stop() {

        playCounter.end();

        // Read before super.stop, so it reflects whether this item was started before stopping.
        boolean startReported = isStarted();
        super.stop();

        if(rootWidget!=null){
            rootWidget.stop();
        }

        PlaylistItem<CompositeItem> item = getModel();
        if(startReported && item!=null) {
            ImpressionData impressionData = item.getImpressionData();
            impressionData.enablePlayCount(isPlayReportEnabled());
            // Reports only when reporting is enabled and the counter recorded at least one play.
            // The media key is sent as an empty string.
            if(impressionData.isReportingEnabled() && playCounter.getCount()>0) {
                if(screenPresenter!=null) {
                    screenPresenter.reportItemPlay(item.getPlaylistKey(), item.getCreativeKey(), "",
                            ImpressionData.MediaTypes.content.name(), playCounter.getTotalTime(), playCounter.getCount(),
                            impressionData);
                }
            }
        }

        playCounter.reset();
    }

    @Override
    public void prepareTransitionTo(final ITransitionable.OnPrepareListener onPreparedListener, TransitionType transitionType, TransitionConf conf) {
        if(rootWidget != null) {
            // Wraps the caller's listener so it receives this presenter instead of the widget.
            // Callbacks from any other presenter are logged and dropped.
            rootWidget.prepareTransitionTo(presenter -> {
                if (presenter == rootWidget) {
                    onPreparedListener.onPrepared(CompositeItemPresenter.this);
                } else {
                    logWarning("onPrepared: unexpected presenter " + presenter);
                }
            }, transitionType, conf);
        } else {
            onPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void prepareTransitionFrom(final ITransitionable.OnSuspendListener onSuspendListener, TransitionType nextTransitionType) {
        if(rootWidget!=null) {
            rootWidget.prepareTransitionFrom(presenter -> {
                if (presenter == rootWidget) {
                    onSuspendListener.onSuspended(CompositeItemPresenter.this);
                } else {
                    logWarning("onSuspended: unexpected presenter " + presenter);
                }
            }, nextTransitionType);
        } else {
            onSuspendListener.onSuspended(this);
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType nextTransitionType) {
        if(rootWidget != null) {
            rootWidget.beforeTransitionFrom(nextTransitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType prevTransitionType) {
        if(rootWidget != null) {
            rootWidget.beforeTransitionTo(prevTransitionType);
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        if(rootWidget != null) {
            return rootWidget.canTransitFrom(transitionType);
        }
        // With no widget, the base class decides.
        return super.canTransitFrom(transitionType);
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        if(rootWidget != null) {
            return rootWidget.canTransitTo(transitionType);
        }
        return super.canTransitTo(transitionType);
    }

    @Override
    public void destroy() {

        if(rootWidget!=null) {

            rootWidget.destroy();
            rootWidget =null;
        }

        super.destroy();
    }

    /**
     * Called for plays of child widgets. It sets the play-count flag on the given impression data
     * from isPlayReportEnabled, then forwards the report with this item's playlist and creative
     * keys. Nothing is sent when reporting is disabled or the screen presenter is gone.
     */
    public void reportWidgetPlay(String mediaKey, String mediaType,
                                 String widgetName,
                                 int widthPercent, int heightPercent, String flags,
                                 long duration, int count, int clickCount,
                                    ImpressionData impressionData) {

        PlaylistItem item = getModel();

        impressionData.enablePlayCount(isPlayReportEnabled());
        if(impressionData.isReportingEnabled()) {
            if(screenPresenter!=null) {
                screenPresenter.reportWidgetPlay(item.getPlaylistKey(), item.getCreativeKey(),
                    mediaKey,
                    mediaType,
                    widgetName, widthPercent, heightPercent, flags,
                    duration, count, clickCount,
                    impressionData);
            }
        }
    }

    @Override
    public long getAutoDuration() {
        // The auto duration comes from the widget, and is 0 when there is no widget.
        if(rootWidget !=null) {
            return rootWidget.getAutoDuration();
        }
        return  0;
    }

    @Override
    public void onFinish() {
        if(rootWidget!=null) {
            rootWidget.onFinish();
        }
    }
}
