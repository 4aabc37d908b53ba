/*
 * Shows a touch region as a container view on the root widget's overlay, sized from the model and
 * scaled by the root. Clicks are debounced, passed to the model's reporter if there is one, and
 * then dispatched by action. The action fires a touch event, steps or pauses a slideshow found
 * among the root's children, or opens a web popup. `updateItemView` creates the view lazily,
 * `start` prepares the popup, and `destroy` tears the view down so that a later layout update
 * rebuilds it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TouchWidgetModel;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Collections;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TouchWidget extends WidgetBase<TouchWidgetModel> implements IWidgetChild, IScalable {

    public static final String ACTION_CREATIVE = "creative";
    public static final String ACTION_SLIDESHOW_PREFIX = "slideshow";
    /**
     * The slideshow constants expand to "slideshowPause", "slideshowNext" and "slideshowPrevious",
     * so all of them match the prefix checked in `hasAnyEffect`.
     */
    public static final String ACTION_SLIDESHOW_PAUSE = ACTION_SLIDESHOW_PREFIX + "Pause";
    public static final String ACTION_SLIDESHOW_NEXT = ACTION_SLIDESHOW_PREFIX + "Next";
    public static final String ACTION_SLIDESHOW_PREVIOUS = ACTION_SLIDESHOW_PREFIX + "Previous";
    public static final String ACTION_OPEN_WEB_PAGE = "openWebpage";

    private static final String TOUCH_EVENT = "MOUSE:TOUCH_WIDGET";

    IRegionView touchWidgetView;

    /**
     * The threshold is in milliseconds.
     */
    private static final long CLICKS_INTERVAL_THRESHOLD = 1000;
    /**
     * This starts at zero, so the first click always passes the threshold check.
     */
    private long lastClickTime = 0;
    private IView.OnClickListener onClickListener = new IView.OnClickListener() {
        @Override
        public boolean onClick(IView.TouchEvent event) {
            long clickTime = System.currentTimeMillis();
            // Ignored clicks do not move the window. For example, with clicks at 5000 and 5600 the
            // second gives 600 < 1000 and is dropped, while a click at 6000 gives exactly 1000 and
            // passes.
            if (clickTime - lastClickTime >= CLICKS_INTERVAL_THRESHOLD) {
                lastClickTime = clickTime;
                if (getModel().clicksReporter != null) {
                    getModel().clicksReporter.reportClick(event);
                }
                performAction();
            }

            // The listener returns true in every case, including clicks dropped by the debounce.
            return true;
        }
    };


    @Override
    protected void updateItemView(ModelUpdateInfo<? extends TouchWidgetModel> modelUpdateInfo) {

        if (modelUpdateInfo.hasUpdate()) {
            // UPDATE_CONTENT only touches the content, not the layout
            final boolean partialUpdateOnly = modelUpdateInfo.getUpdateType() == ModelUpdateInfo.UPDATE_CONTENT;

            if (!partialUpdateOnly) {
                super.updateItemView(modelUpdateInfo);

                TouchWidgetModel model = getModel();
                RootWidget root = getRoot();
                // The view and its listener are created once. Later layout updates only resize the
                // view.
                if (touchWidgetView == null) {
                    touchWidgetView = Platform.UI.createContainerView(getPresenterView());
                    touchWidgetView.addOnClickListener(onClickListener);
                    root.getOverlay().addView(touchWidgetView);
                }
                // Model size is multiplied by the root's scale; for example, width 200 at scale
                // 1.5 gives 300.
                touchWidgetView.setDimensions(model.width * root.getRootScaleX(), model.height * root.getRootScaleY());
            } else {
                logTrace("touch widget content update");
            }
        }
    }

    private void performAction() {
        try {
            // A null action and "creative" both fire the touch event with `targetCreativeKey`. Any
            // unrecognised action does nothing.
            String action = getModel().action;

            if (action != null) {
                if (!action.equals(ACTION_CREATIVE)) {
                    if (action.equals(ACTION_SLIDESHOW_NEXT) || action.equals(ACTION_SLIDESHOW_PREVIOUS)) {
                        SlideshowWidget slideShow = findSlideshow(getModel().targetSlideshowId);
                        if (slideShow != null) {
                            boolean isReverseOrder = action.equals(ACTION_SLIDESHOW_PREVIOUS);
                            // The sync is fired before advancing. The previous action passes true
                            // so that both calls go in reverse.
                            slideShow.fireMasterSync(isReverseOrder);
                            slideShow.playNextItem(isReverseOrder);
                        }
                    } else if (action.equals(ACTION_SLIDESHOW_PAUSE)) {
                        SlideshowWidget slideShow = findSlideshow(getModel().targetSlideshowId);
                        if (slideShow != null) {
                            Long pauseDuration = getModel().slideshowPauseDuration;
                            if (pauseDuration != null) {
                                // The model stores seconds and `pause` receives milliseconds, so 5
                                // becomes 5000. With no duration set, nothing happens.
                                slideShow.pause(pauseDuration * 1000);
                            }
                        }
                    } else if (action.equals(ACTION_OPEN_WEB_PAGE)) {
                        WebPopupProperties webPopup = getModel().getWebPopup();
                        ScreenPresenter screenPresenter = getRoot().getScreenPresenter();
                        // The popup is skipped without notice when it has no url or the root has
                        // no presenter.
                        if (webPopup != null && screenPresenter != null) {
                            screenPresenter.showWidgetWebpagePopup(webPopup);
                        }
                    }
                } else {
                    EventsHandler.getInstance().onEvent(Collections.singletonList(TOUCH_EVENT), getModel().targetCreativeKey);
                }
            } else {
                EventsHandler.getInstance().onEvent(Collections.singletonList(TOUCH_EVENT), getModel().targetCreativeKey);
            }
        } catch (Exception e) {
            AppContext.logger().error(this, "failed to perform touch action", e);
            if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
                Platform.UI.showScreenNotification(touchWidgetView, "failed to perform touch action: " + ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * This searches only the root's direct children and returns the first slideshow whose model id
     * equals the target. A null target returns null without searching.
     */
    private SlideshowWidget findSlideshow(String targetSlideshowId) {
        if (targetSlideshowId != null) {
            for (IWidget<?> child : getRoot().getChildren()) {
                if (child instanceof SlideshowWidget) {
                    SlideshowWidget slideShow = (SlideshowWidget) child;
                    String slideshowKey = slideShow.getModelId();
                    if (slideshowKey.equals(targetSlideshowId)) {
                        return slideShow;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void updateScale(float sx, float sy) {
        RootWidget root = getRoot();
        if (root != null && touchWidgetView != null) {
            root.setOverlayLayout(touchWidgetView, getModel());
        }
    }

    @Override
    public void start() {
        super.start();
        // The popup is prepared ahead of a click only when the model has a popup with a non-blank
        // url.
        if (getModel().getWebPopup() != null) {
            ScreenPresenter screenPresenter = getRoot().getScreenPresenter();
            if (screenPresenter != null) {
                screenPresenter.prepareWidgetWebPagePopup();
            }
        }
    }


    @Override
    public void destroy() {
        // Nulling the field after disposal lets the next layout update create a fresh view and
        // listener.
        if (touchWidgetView != null) {
            touchWidgetView.removeFromParent();
            touchWidgetView.removeOnClickListener(onClickListener);
            touchWidgetView.dispose();
            touchWidgetView = null;
        }
        super.destroy();
    }

}
