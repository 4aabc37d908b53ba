/*
 * Puts a clickable overlay view on screen, sized from the model's width and height times the root
 * scale, and runs the model's configured action when it is tapped. updateItemView creates the
 * overlay view the first time a non-content update arrives and attaches the click listener to it.
 * The listener debounces taps, reports them, then calls performAction, which picks a branch from
 * the action name: slideshow navigation or pause, a creative event, a web popup, a sent event, an
 * external app or an HTTP request. touchWidgetView is the shared state: updateScale and the error
 * notice use it, and destroy detaches and clears it.
 */
package com.evbetia.player.ui.widget.touch;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.service.touch.http.TouchHttpRequestService;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.SlideshowWidget;
import com.evbetia.player.ui.widget.actions.Actions;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Collections;

import kotlin.Lazy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.koin.java.KoinJavaComponent;

public class TouchWidget extends WidgetBase<TouchWidgetModel> implements IWidgetChild, IScalable {
    /**
     * Overlay view for this widget; it stays null until the first non-content update and is set
     * back to null by destroy.
     */
    IRegionView touchWidgetView;
    public static final String TOUCH_EVENT = "MOUSE:TOUCH_WIDGET";
    /**
     * Minimum gap in milliseconds between two accepted taps.
     */
    private static final long CLICKS_INTERVAL_THRESHOLD = 1000;

    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    private long lastClickTime = 0;
    /**
     * Ignored taps do not move lastClickTime, so the window counts from the last accepted tap. For
     * example, a tap at 5000 is accepted, one at 5800 is dropped (gap 800), and one at 6100 is
     * accepted (gap 1100).
     */
    private IView.OnClickListener onClickListener = event -> {
        long timestamp = System.currentTimeMillis();
        if ((timestamp - lastClickTime) < CLICKS_INTERVAL_THRESHOLD) {
            return true;
        }
        lastClickTime = timestamp;

        if (getModel().clicksReporter != null) {
            getModel().clicksReporter.reportClick(event);
        }
        performAction();
        return true;
    };

    @Override
    public void updateItemView(ModelUpdateInfo<? extends TouchWidgetModel> update) {
        if (update.hasUpdate()) {
            // Content updates are only logged; they neither call super nor resize the overlay.
            if (update.getUpdateType() == ModelUpdateInfo.UPDATE_CONTENT) {
                logTrace("touch widget content update");
                return;
            }

            super.updateItemView(update);
            TouchWidgetModel model = getModel();
            RootWidget root = getRoot();

            // The view is created and attached to the root overlay only once; later updates just
            // resize it.
            if (touchWidgetView == null) {
                touchWidgetView = Platform.UI.createContainerView(getPresenterView());
                touchWidgetView.addOnClickListener(onClickListener);
                root.getOverlay().addView(touchWidgetView);
            }

            // Model size is scaled by the root's scale per axis, so a width of 400 at scale 1.5
            // gives 600.
            float w = model.width * root.getRootScaleX();
            float h = model.height * root.getRootScaleY();

            touchWidgetView.setDimensions(w, h);
        }
    }

    private void performAction() {
        try {
            String action = getModel().action;
            // The lookup runs for every action; it is null when there is no target id or no
            // matching slideshow.
            SlideshowWidgetBase slideshow = findSlideshow(getModel().targetSlideshowId);
            final Actions actionEnum = Actions.getTouchWidgetActionByActionName(action);
            if (actionEnum != null) {
                switch (actionEnum) {
                    case ACTION_SLIDESHOW_NEXT:
                    case ACTION_SLIDESHOW_PREVIOUS:
                        if (slideshow != null) {
                            // Next and previous share this path, and the flag picks the direction.
                            // The master sync is fired before the local slideshow advances.
                            boolean isPrevious = (actionEnum == Actions.ACTION_SLIDESHOW_PREVIOUS);
                            slideshow.fireMasterSync(isPrevious);
                            slideshow.playNextItem(isPrevious);
                        }
                        break;
                    case ACTION_SLIDESHOW_PAUSE:
                        if (slideshow != null) {
                            Long duration = getModel().slideshowPauseDuration;
                            if (duration != null) {
                                // The model duration is multiplied by 1000 before pausing, so 30
                                // becomes 30000. A null duration means no pause.
                                slideshow.pause(duration * 1000);
                            }
                        }
                        break;
                    case ACTION_CREATIVE:
                        // Sends a single-element event list holding TOUCH_EVENT, with the model's
                        // target creative key.
                        eventsHandler.getValue().onEvent(Collections.singletonList(TOUCH_EVENT), getModel().targetCreativeKey);
                        break;
                    case ACTION_OPEN_WEB_PAGE:
                        WebPopupProperties p = getModel().getWebPopup();
                        ScreenPlayerPresenter playerPresenter = getRoot().getPlayerPresenter();
                        // The popup is shown only when the model has one and the root has a
                        // presenter; start prepares it in advance.
                        if (p != null && playerPresenter != null) {
                            playerPresenter.showWidgetWebpagePopup(p);
                        }
                        break;
                    case ACTION_SEND_EVENT:
                        getModel().sendEvent();
                        break;
                    case ACTION_OPEN_APPLICATION:
                        openExternalApplication();
                        break;
                    case ACTION_SEND_HTTP_REQUEST:
                        sendHttpRequest();
                        break;
                    default:
                        // A known enum value without a branch here is reported with a Throwable
                        // carrying the action name.
                        showPerformActionError(new Throwable(action));
                        break;
                }
            } else {
                // An unknown action name is reported the same way.
                showPerformActionError(new Throwable(action));
            }
        } catch (Exception e) {
            // Any exception in an action goes to the same log and notice path, so it does not
            // escape the click handler.
            showPerformActionError(e);
        }
    }

    private void sendHttpRequest() {
        // A new service is built for each request, from the events handler and the remote event
        // properties store.
        TouchHttpRequestService service = new TouchHttpRequestService(eventsHandler.getValue(), appContext.getRemoteEventPropertiesStore());
        service.performHttpRequest(getModel().getHttpRequestUrl());
    }

    private void showPerformActionError(Throwable e) {
        // Errors are always logged. The on-screen notice, which includes the full stack trace and
        // is anchored to the overlay view, appears only while notifications are on.
        AppContext.logger().error(TouchWidget.this, "failed to perform touch action", e);
        if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
            Platform.UI.showScreenNotification(touchWidgetView, "failed to perform touch action: " + ExceptionUtils.getStackTrace(e));
        }
    }

    private SlideshowWidget findSlideshow(String targetSlideshowId) {
        if (targetSlideshowId == null) {
            return null;
        }
        // Only the root's direct children are searched, and the first SlideshowWidget whose model
        // id equals the target is returned.
        for (IWidget child : getRoot().getChildren()) {
            if (child instanceof SlideshowWidget) {
                SlideshowWidget slideshowWidget = (SlideshowWidget) child;
                if (slideshowWidget.getModelId().equals(targetSlideshowId)) {
                    return slideshowWidget;
                }
            }
        }
        return null;
    }

    private void openExternalApplication() {
        TouchOpenApplicationModel model = getModel().getOpenApplicationModel();
        // Passes the configured application name and extra parameters to the platform.
        Platform.UI.openExternalApplication(model.getApplicationName(), model.getAdditionalParameters());
    }

    @Override
    public void updateScale(LayoutScale scale) {
        // Layout is delegated to the root using the model, and is skipped while the widget has no
        // root or no overlay view.
        if (getRoot() != null && touchWidgetView != null) {
            getRoot().setOverlayLayout(touchWidgetView, getModel());
        }
    }

    @Override
    public void start() {
        super.start();
        // The web popup is prepared at start, ahead of any tap, and only when the model defines
        // one.
        if (getModel().getWebPopup() != null) {
            ScreenPlayerPresenter playerPresenter = getRoot().getPlayerPresenter();
            if (playerPresenter != null) {
                playerPresenter.prepareWidgetWebPagePopup();
            }
        }
    }

    @Override
    public void destroy() {
        // Order: detach the view, remove the listener, dispose it, then clear the field so a later
        // update can build a fresh view; after that, super.destroy runs.
        if (touchWidgetView != null) {
            touchWidgetView.removeFromParent();
            touchWidgetView.removeOnClickListener(onClickListener);
            touchWidgetView.dispose();
            touchWidgetView = null;
        }
        super.destroy();
    }
}
