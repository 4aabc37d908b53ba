/*
 * Shows a screen player model by building one ScreenPresenter inside its container view and
 * passing size, listeners, start/stop and playlist navigation calls on to it. It also shows a
 * loading view while the model is still loading. Listeners and size set before the ScreenPresenter
 * exists are kept in fields and replayed when updateItemView first creates it. It manages a URL
 * web page popup opened by a click, a widget web page popup and a playlist item popup. Showing
 * either web popup suspends the screen presenter and app bar hiding, and dismissing it resumes
 * them. Play and event reports are built from the model's screen keys and sent to the app
 * context's report manager.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class ScreenPlayerPresenter extends ModelPresenterBase<ScreenPlayerModel> implements ISizeable {
    /**
     * The last size applied, starting at 0x0. It lets setSize skip repeated sizes, and objects
     * created later (screen presenter, web popup) get the current size from here.
     */
    int width = 0;
    int height = 0;

    /**
     * Null until the first updateItemView, and kept after that. This is why every call that
     * forwards to it checks for null first.
     */
    ScreenPresenter screenPresenter;
    IModelLoadingView loadingView;
    /**
     * Created lazily with room for one entry. These lists outlive the screen presenter's creation
     * so that a presenter created later still receives every listener.
     */
    List<ScreenPresenter.OnPlaylistFinishListener> onPlaylistFinishListeners;
    List<IPlayListener> playListeners;

    /**
     * Set by prepareWebPagePopup, even to null. webPagePopupShown records whether the popup is
     * open, separately from whether the view is visible.
     */
    WebPopupData webPagePopupData;
    IWebPageView webPagePopup;
    WebpagePopup widgetWebPagePopup;
    boolean webPagePopupShown;

    /**
     * Resolved through Koin on the first getValue call in start or stop, not at construction.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    public ScreenPlayerPresenter(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void setSize(int width, int height) {
        // Changes are propagated only when the size actually changes. A hidden web page popup is
        // resized here too.
        if (width != this.width || height != this.height) {
            appContext.getLogger().debug(this, "setSize. width: " + width + " height: " + height);
            this.width = width;
            this.height = height;
            // Calling setSize(1920, 1080) twice does the work once, because the second call fails
            // the change check above.
            if (screenPresenter != null) {
                screenPresenter.setSize(width, height);
            }
            if (itemPopup != null) {
                itemPopup.updateScreenSize();
            }
            if (webPagePopup != null) {
                webPagePopup.setDimensions(width, height);
            }
            if (widgetWebPagePopup != null) {
                widgetWebPagePopup.updateSize(width, height);
            }
        }
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends ScreenPlayerModel> updateInfo) {
        AppContext.logger().trace(this, "updateItemView");
        IContainerView presenterView = getPresenterView();
        // The screen presenter and its view are built only once. Later model updates leave the
        // existing screen presenter in place.
        if (screenPresenter == null) {
            screenPresenter = new ScreenPresenter(this);
            if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
                for (ScreenPresenter.OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
                    screenPresenter.addOnFinishListener(listener);
                }
            }
            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener listener : playListeners) {
                    screenPresenter.addPlayListener(listener);
                }
            }
            // The size is passed before createView, so the screen presenter holds the current size
            // when its view is built.
            screenPresenter.setSize(width, height);
            IView screenView = screenPresenter.createView(presenterView, updateInfo.getSource().getScreen());
            presenterView.addView(screenView);
            // Clicks on the screen view go to onClickEvent, which may open the prepared web page
            // popup.
            screenPresenter.getView().addOnClickListener(this::onClickEvent);
        }
    }

    @Override
    public void updateLoadingView() {
        ScreenPlayerModel model = getModel();

        // && binds tighter than ||, so the loading view is hidden when loading is complete with no
        // elements loading, or when there is an error, or when hiding is requested. Example:
        // complete=true, loadingElements=true, no error, not hidden shows the view.
        if (!(model.isLoadComplete() && !model.isLoadingElements() || model.hasError() || model.isHideLoading())) {
            if (isLogDebug()) {
                logDebug("updateLoadingView isLoadingElements=" + model.isLoadingElements() + " playlist sz=" + model.getLoadingElementList().size());
            }
            // The view is created once per loading phase and reused while loading continues.
            if (loadingView == null) {
                loadingView = Platform.UI.createModelLoadingView(getPresenterView());
                getPresenterView().addView(loadingView);
            }
            List<ModelLoadInfo> loadingElementList = model.getLoadingElementList();
            loadingView.setLoadingList(loadingElementList);
        } else {
            if (isLogTrace()) {
                logTrace(StringUtils.join(new String[]{"updateLoadingView ignored, reasons:",
                        "screen.isLoadComplete() == "+model.isLoadComplete(),
                        "screen.isLoadingElements() == "+model.isLoadingElements(),
                        "screen.hasError() == "+model.hasError(),
                        "screen.isHideLoading() == "+model.isHideLoading(),
                }));
            }
            // The view is cleared so that a later loading phase builds a new one.
            if (loadingView != null) {
                loadingView.removeFromParent();
                loadingView = null;
            }
        }
    }

    @Override
    public IContainerView createPresenterView(IView view) {
        return Platform.UI.createContainerView(view, this);
    }

    /**
     * The listener is stored for replay onto a screen presenter created later, and forwarded at
     * once if one exists. ArrayList keeps duplicates, so adding the same listener twice registers
     * it twice.
     */
    public synchronized void addOnFinishListener(ScreenPresenter.OnPlaylistFinishListener listener) {
        if (onPlaylistFinishListeners == null) {
            onPlaylistFinishListeners = new ArrayList<>(1);
        }
        onPlaylistFinishListeners.add(listener);
        if (screenPresenter != null) {
            screenPresenter.addOnFinishListener(listener);
        }
    }

    public synchronized void removeOnFinishListener(ScreenPresenter.OnPlaylistFinishListener listener) {
        if (onPlaylistFinishListeners != null) {
            // List.remove drops only the first occurrence of a listener that was added more than
            // once.
            onPlaylistFinishListeners.remove(listener);
        }
        if (screenPresenter != null) {
            screenPresenter.removeOnFinishListener(listener);
        }
    }

    /**
     * Works like addOnFinishListener: the listener is buffered for a later screen presenter and
     * forwarded now if one exists.
     */
    public void addPlayListener(IPlayListener listener) {
        if (playListeners == null) {
            playListeners = new ArrayList<>(1);
        }
        playListeners.add(listener);
        if (screenPresenter != null) {
            screenPresenter.addPlayListener(listener);
        }
    }

    public void removePlayListener(IPlayListener listener) {
        if (playListeners != null) {
            playListeners.remove(listener);
        }
        if (screenPresenter != null) {
            screenPresenter.removePlayListener(listener);
        }
    }

    @Override
    public void start() {
        // A second start while already started does nothing. The events handler may receive a null
        // screen presenter if updateItemView has not run yet.
        if (!isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen start" + (isStarted()?" (already started)":""));
            }
            super.start();
            eventsHandler.getValue().setPlaylistPresenter(screenPresenter);
            if (screenPresenter != null) {
                screenPresenter.start();
            }
            // The start time is recorded before play listeners get onScreenStart, so listeners can
            // read it.
            getAppContext().getPlayerStatus().setScreenStartTime();
            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener listener : playListeners) {
                    listener.onScreenStart(this);
                }
            }
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen stop" + (!isStarted()?" (already stopped)":""));
            }
            // The screen presenter is stopped before the events handler loses it and before the
            // base stop runs.
            if (screenPresenter != null) {
                screenPresenter.stop();
            }
            eventsHandler.getValue().setPlaylistPresenter(null);
            super.stop();
        }
        // Popups are torn down even when the presenter was not started, so stop also cleans up
        // after an earlier stop.
        if (itemPopup != null) {
            itemPopup.close(null);
            itemPopup = null;
        }
        if (webPagePopup != null) {
            webPagePopup.loadUrl("about:blank"); // reset web player content
            webPagePopup = null;
        }
        if (widgetWebPagePopup != null) {
            widgetWebPagePopup.cleanup();
            widgetWebPagePopup = null;
        }
    }

    /* reporting API */

    public void reportWidgetPlay(String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String mediaType, String widgetName, int widthPercent, int heightPercent, String flags, long duration, int count, int  clickCount,  ImpressionData impressionsData) {
        ScreenPlayerModel model = getModel();
        // With no model nothing is reported. The company and screen keys come from the model's
        // screen.
        if (model != null) {
            ScreenModel screen = model.getScreen();
            IReportManager.WidgetPlayReport report = new IReportManager.WidgetPlayReport(screen.getCompanyKey(), screen.getScreenKey(), mainPlaylistKey, playlistKey, creativeKey, mediaKey, mediaType, widgetName, widthPercent, heightPercent, flags, duration, count, clickCount);
            getAppContext().getReportManager().reportWidgetPlay(report, impressionsData);
        }
    }

    public void reportItemPlay(String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String mediaType, long duration, int count, ImpressionData impressionsData) {
        ScreenPlayerModel model = getModel();
        if (model != null) {
            ScreenModel screen = model.getScreen();
            IReportManager.ItemPlayReport report = new IReportManager.ItemPlayReport(screen.getCompanyKey(), screen.getScreenKey(), mainPlaylistKey, playlistKey, creativeKey, mediaKey, mediaType, duration, count);
            getAppContext().getReportManager().reportItemPlay(report, impressionsData);
        }
    }

    public void reportEvent(String name, long count) {
        ScreenPlayerModel model = getModel();
        if (model != null) {
            // Events are keyed by the model's key rather than by the screen keys used for play
            // reports.
            getAppContext().getReportManager().reportEvent(model.getKey(), name, count);
        }
    }

    /* playlist API */

    public void resetNextItemCountdown() {
        // Like the other playlist calls below, this is silently ignored until updateItemView has
        // created the screen presenter.
        if (screenPresenter != null) {
            screenPresenter.resetNextItemCountdown();
        }
    }

    public void switchToNextSlide() {
        if (screenPresenter != null) {
            screenPresenter.switchToNextSlide();
        }
    }

    public void switchToPrevSlide() {
        if (screenPresenter != null) {
            screenPresenter.switchToPrevSlide();
        }
    }

    public void pauseSlide() {
        if (screenPresenter != null) {
            screenPresenter.pauseSlide();
        }
    }

    public void resumeSlide() {
        if (screenPresenter != null) {
            screenPresenter.resumeSlide();
        }
    }

    /* webpage popup */

    public boolean onClickEvent(IView.TouchEvent event) {
        // The click is consumed, and true is returned, only when popup data was prepared, the view
        // exists and it is not yet visible.
        if (webPagePopupData != null && webPagePopup != null && !webPagePopup.isVisible()) { // show popup on click
            showWebpagePopup();
            return true;
        }
        return false;
    }

    public void prepareWebPagePopup(WebPopupData data) {
        // The data is assigned even when it is null or has no URL. A new view is built only when
        // none exists or it sits under a different parent, and an old view is detached first.
        if ((webPagePopupData = data) != null && data.getWebPagePopupUrl() != null && (webPagePopup == null || webPagePopup.getParent() != getPresenterView())) {
            if (webPagePopup != null) {
                webPagePopup.removeFromParent();
            }
            webPagePopup = Platform.UI.createWebPageView(getView(), data.getWebPagePopupUrl());
            webPagePopup.setDisableEvents(false);
            webPagePopup.setDimensions(width, height);
            webPagePopup.setEnableHardwareLayer(true);
            webPagePopup.setEnableTransitionIn(false);
            webPagePopup.setDisableScrollbars(false);
            webPagePopup.setBackgroundColor(0xFFFFFFFF);
            getPresenterView().addView(webPagePopup);

            webPagePopup.addPageListener(new IWebPageView.WebPageListener() {
                @Override
                public void onLocationChange(String location) {
                    try {
                        // While the popup is open and visible, navigating away from the popup URL
                        // schedules a dismissal, but only to a location fully matching the dismiss
                        // pattern when a pattern is set. Example: popup URL A, no pattern,
                        // navigation to B dismisses after getDismissUrlDelay. Any location change
                        // while closed just hides it again.
                        if (webPagePopupShown && webPagePopupData != null && webPagePopup != null && webPagePopup.isVisible()) {
                            Pattern dismissPattern = webPagePopupData.getDismissUrlPattern();
                            if (!webPagePopupData.getWebPagePopupUrl().equals(location) && (dismissPattern==null || dismissPattern.matcher(location).matches())) {
                                dismissWebpagePopupIn(webPagePopupData.getDismissUrlDelay());
                            }
                        } else {
                            dismissWebpagePopup();
                        }
                    } catch (Throwable t) {
                        // Errors are reported and the popup hidden only while the presenter is
                        // started.
                        if (isStarted()) {
                            showNotification("Popup data error: " + t);
                            t.printStackTrace();
                            dismissWebpagePopup();
                        }
                    }
                }
            });
        }
        // Each call with a URL reloads the page hidden, including when the view is reused, so the
        // popup opens fresh on the next click.
        if (data != null && data.getWebPagePopupUrl() != null) {
            webPagePopup.setVisible(false);
            webPagePopup.setDisplayed(false);
            webPagePopup.loadUrl(webPagePopupData.getWebPagePopupUrl());
        }
    }

    public void showWebpagePopup() {
        // The flag guards against showing twice, so suspend and resume calls on the screen
        // presenter stay paired.
        if (!webPagePopupShown) {
            webPagePopupShown = true;
            getControlHandler().suspendAppBarHide();
            if (webPagePopup != null) {
                webPagePopup.setVisible(true);
                webPagePopup.setDisplayed(true);
                Long dismissDelay = webPagePopupData.getDismissDelay();
                // The inactivity timer runs only when the popup data supplies a dismiss delay.
                if (dismissDelay != null) {
                    dismissWebPagePopupOnInactivity(dismissDelay);
                }
            }
            screenPresenter.suspend();
        }
    }

    public void dismissWebpagePopup() {
        // Any pending delayed dismissal is cancelled first, even when the popup is not open.
        if (getView() != null) {
            getView().removeCallbacks(popupDismissHandler);
        }
        if (webPagePopupShown) {
            webPagePopupShown = false;
            getControlHandler().resumeAppBarHide();
            if (webPagePopup != null) {
                webPagePopup.setVisible(false);
                webPagePopup.setDisplayed(false);
            }
            screenPresenter.resume();
        }
    }

    public void dismissWebpagePopupIn(long time) {
        // Removing before posting keeps at most one pending dismissal, so repeated calls restart
        // the timer.
        getView().removeCallbacks(popupDismissHandler);
        getView().postDelayed(popupDismissHandler, time);
    }

    public void dismissWebPagePopupOnInactivity(long delay) {
        getView().removeCallbacks(popupDismissOnInactivityHandler);
        getView().postDelayed(popupDismissOnInactivityHandler, delay);
    }

    // reschedules itself until the popup has been untouched for the dismiss delay
    final Runnable popupDismissOnInactivityHandler = new Runnable() {
        @Override
        public void run() {
            if (webPagePopup != null) {
                // The time left is measured from the last touch. Example: last touch at 10,000 ms,
                // delay 30,000 ms, now 25,000 ms gives 15,000 ms, so the handler runs again then.
                // A touch in between pushes the deadline further out.
                long timeToLive = webPagePopup.getLastTouchTimestamp() + webPagePopupData.getDismissDelay() - System.currentTimeMillis();
                if (timeToLive > 0) {
                    getView().removeCallbacks(this);
                    getView().postDelayed(this, timeToLive);
                } else {
                    dismissWebpagePopup();
                }
            }
        }
    };

    /**
     * Stored in a field so the same Runnable instance can be cancelled with removeCallbacks.
     */
    final Runnable popupDismissHandler = this::dismissWebpagePopup;

    IScreenControlHandler screenControlHandler;
    public IScreenControlHandler getControlHandler() {
        // When no handler was set, a handler whose methods do nothing is created, so callers never
        // get null. Setting null brings back this default on the next get.
        if (screenControlHandler == null) {
            screenControlHandler = new IScreenControlHandler() {
                @Override
                public void suspendAppBarHide() {
                }

                @Override
                public void resumeAppBarHide() {
                }
            };
        }
        return screenControlHandler;
    }
    public void setControlHandler(IScreenControlHandler value) {
        screenControlHandler = value;
    }

    public interface IScreenControlHandler {
        void suspendAppBarHide();
        void resumeAppBarHide();
    }

    /* custom event popup API */

    public void prepareWidgetWebPagePopup() {
        // Created once and reused. Its dismiss listener undoes the suspension applied in
        // showWidgetWebpagePopup.
        if (widgetWebPagePopup == null) {
            widgetWebPagePopup = new WebpagePopup();
            widgetWebPagePopup.create(this, width, height);
            widgetWebPagePopup.setPopupListener(new WebpagePopup.WebPopupListener() {

                @Override
                public void onDismiss() {
                    getControlHandler().resumeAppBarHide();
                    screenPresenter.resume();
                }
            });
        }
    }

    public void showWidgetWebpagePopup(WebPopupProperties properties) {
        prepareWidgetWebPagePopup();
        // Showing always goes through prepareWidgetWebPagePopup, so the popup exists before show
        // is called.
        widgetWebPagePopup.show(properties);

        screenPresenter.suspend();
        getControlHandler().suspendAppBarHide();
    }

    /* popup API */

    PlaylistItemPopup itemPopup;
    public PlaylistItemPresenter<?> showItemPopup(PlaylistItem<?> presentedItem) {
        // No popup is shown while stopped, and the caller gets null. The popup object is reused
        // across calls until stop clears it.
        if (isStarted()) {
            if (itemPopup == null) {
                itemPopup = new PlaylistItemPopup();
            }
            return itemPopup.show(this, presentedItem);
        }
        return null;
    }

    public void closePopup(PlaylistItemPresenter<?> itemPresenter) {
        // Does nothing when no popup was ever shown.
        if (itemPopup != null) {
            itemPopup.close(itemPresenter);
        }
    }

}
