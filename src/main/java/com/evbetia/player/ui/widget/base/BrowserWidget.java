/*
 * Shows a web page or a video page inside a widget, building the platform web view from the model
 * and shared store settings. updateItemView tears the view down and rebuilds it on structural
 * updates, placing it either in the root's overlay layer or among this widget's own views. start
 * loads the page once and may set up timed reloads through pageLoader, which stop cancels. Before
 * a transition, the widget can hold back its readiness until the first page load completes, when
 * the shared store asks for synchronous loading.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.widget.RootWidget;

public class BrowserWidget<Model extends BrowserWidgetModel<Model>> extends WidgetBase<Model> implements IScalable  {

    /**
     * Set by the first load and not cleared here; it makes a rebuilt view load the page again and
     * keeps start and transition preparation from loading twice.
     */
    private boolean isLoadStarted = false;

    IWebPageView webPageView;
    private boolean isOverlay;
    /**
     * Reload invoker made in start when the reload interval is positive; stop stops it and drops
     * the reference.
     */
    IUpdateInvoker pageLoader;

    @Override
    public void updateBackground() {}

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        super.updateItemView(updateInfo);
        final Model model = getModel();
        if (model != null) {

            // An UPDATE_CONTENT update on an existing view only reloads the URL and keeps the
            // current view.
            if (webPageView != null && updateInfo.hasUpdateType(ModelUpdateInfo.UPDATE_CONTENT)) {
                load();
                return;
            }

            // Any other update destroys the current view, then builds a new view and adds it again.
            if (webPageView != null) {
                // The old view's load listener is removed first so a late load callback cannot
                // signal preparation for a view that is being thrown away.
                webPageView.setSiteLoadListener(null);
                webPageView.destroy();
                webPageView.removeFromParent();
            }
            webPageView = createWebpageView();

            // Cached because updateScale needs to know where the view lives; for normal pages it
            // follows the overlay setting applied in createWebpageView.
            isOverlay = webPageView.isOverlay();

            if (isOverlay) {
                if (model.frameStroke != null) webPageView.setBackground(backgroundFill, frameStroke);

                // Overlay views sit in the root's overlay layer and are positioned from the model,
                // not inside this widget's own view.
                RootWidget rootWidget = getParent().getRoot();
                rootWidget.setOverlayLayout(webPageView, getModel());
                rootWidget.getOverlay().addView(webPageView);
            } else {
                webPageView.setDimensions(model.width, model.height);
                addViewWithMargins(webPageView);
            }
            // A page already loaded in the replaced view is loaded again in the new one.
            if (isLoadStarted) {
                load();
            }
        }
    }

    /**
     * Builds a video page view when the model asks for one, otherwise a web view configured from
     * the shared store; it also assigns the field, so updateCustomErrorViewSetting already sees
     * the new view.
     */
    public IWebPageView createWebpageView() {
        BrowserWidgetModel model = getModel();
        if (!model.isVideoPage()) {

            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            webPageView = Platform.UI.createWebPageView(getPresenterView(), getUrl());

            webPageView.setDisableEvents(sharedStore.isDisableWebPageEvents());

            webPageView.setOverlay(!sharedStore.isDisableWebViewOverlay());


            updateCustomErrorViewSetting();

            if (sharedStore.isUseBasicAuth()) {
                webPageView.setHttpBasicAuth(sharedStore.getBasicAuthLogin(), sharedStore.getBasicAuthPassword());
            }

        } else {
            webPageView = Platform.UI.createWebVideoPageView(getPresenterView(), model.isShowDebugInfo());

        }
        webPageView.setRotation(getModel().rotation);
        return webPageView;
    }

    private void updateCustomErrorViewSetting() {
        if (webPageView == null) {
            return;
        }

        webPageView.setCustomErrorViewEnabled(true);
    }

    /**
     * Marks the load as started even with no view yet, so the next view built in updateItemView
     * loads the URL.
     */
    public void load() {
        isLoadStarted = true;
        String url = getUrl();
        if (webPageView != null) {
            logTrace("starting web page " + url);
            webPageView.loadUrl(url);
        }
    }

    public int getReloadInterval() {
        return getModel().getReloadInterval();
    }

    @Override
    public void start() {
        if (!isStarted()) {
            updateCustomErrorViewSetting();
            if (!isLoadStarted) {
                load();
            }
            super.start();
            if (getReloadInterval() > 0) {
                // The interval is never shorter than this floor: a model interval of 20000 gives
                // 20000 in debug (floor 10000) but 50000 otherwise.
                int msLimit = appContext.getEnvConf().isDebug() ? 10 * 1000
                                                                : 50 * 1000;
                final int delay = Math.max(getReloadInterval(), msLimit);
                if (isLogTrace()) {
                    logTrace("webpage reload interval " + delay);
                }

                pageLoader = Platform.INSTANCE.createUIInvoker(this::load, delay, false);
                pageLoader.start();
            }
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            if (pageLoader != null) {
                pageLoader.stop();
                pageLoader = null;
            }
            webPageView.stop();

            super.stop();
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener transitionListener, TransitionType transitionType, TransitionConf transitionConf) {
        // When the browser takes over preparation, readiness is reported later from its load
        // listener; otherwise the base class prepares as usual.
        if (prepareBrowserTransitionTo(transitionListener)) {
            ;
        } else {
            super.prepareTransitionTo(transitionListener, transitionType, transitionConf);
        }
    }

    private boolean prepareBrowserTransitionTo(ITransitionable.OnPrepareListener onPrepareListener) {

        // Waiting happens only when synchronous loading is enabled and the view can load before
        // the transition; the load is started here if start has not done it yet.
        if (appContext.getSharedStore().isWebViewSyncLoad()
                && webPageView.getLoadCapabilities().canLoadBeforeTransition) {
            if (!isLoadStarted) {
                load();
            }
            String logPrefix = ObjectLogger.getTraceTag(webPageView, isLogTrace());
            if (webPageView.getLoadCapabilities().hasOnInitialLoadReady) {
                presenterState.setOnPreparedListener(onPrepareListener);
                if (isLogTrace()) {
                    logTrace(logPrefix + "waiting for load");
                }
                // One-shot listener: it detaches itself before reporting prepared, so a later page
                // load, such as a timed reload, does not report again.
                webPageView.setSiteLoadListener(site -> {
                    if (isLogTrace()) {
                        logTrace(logPrefix + "load complete");
                    }
                    webPageView.setSiteLoadListener(null);
                    presenterState.onPrepared();
                });
                return true;

            } else if (isLogTrace()) {
                logTrace(logPrefix + " OnInitialLoadReady sync not supported - transit immediately");
            }
        }
        // False sends the caller to the base class preparation, so the transition does not wait
        // for the page.
        return false;
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (webPageView != null) {
            webPageView.beforeTransitionFrom(transitionType);
        }
        super.beforeTransitionFrom(transitionType);
    }

    @Override
    public void destroy() {
        // The view's listener is cleared before destroying it, and the field is nulled so later
        // load or updateScale calls skip the view.
        super.destroy();

        if (webPageView != null) {
            webPageView.setSiteLoadListener(null);
            webPageView.destroy();
            webPageView = null;
        }
    }

    public String getUrl() {
        BrowserWidgetModel model = getModel();
       return  model == null || model.getUrl() == null ? "" : model.getUrl();
    }

    @Override
    public void updateScale(LayoutScale scale) {
        IWidgetContainer container = getParent();
        if (container == null) {
            return;
        }

        RootWidget rootWidget = container.getRoot();
        if (rootWidget != null && this.webPageView != null) {

            updateCustomErrorViewSetting();

            if (isOverlay) {
                // Redone here because an overlay view is positioned from the root, outside this
                // widget's own scaled layout.
                getParent().getRoot().setOverlayLayout(webPageView, getModel());
            }
            webPageView.updateScale(scale);
        }
    }

    public boolean isOverlay() {
        return isOverlay;
    }

}
