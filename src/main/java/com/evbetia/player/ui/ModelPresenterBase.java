package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

/**
 * Base ModelPresenterBase
 * <p>
 * Binds a model element to its view, keeps the view updated on model changes
 * and shows error, loading and debug overlays.
 */
public abstract class ModelPresenterBase<Model extends ModelElement<Model>> extends Loggable implements IModelPresenter<Model>, IModelListener<Model>
{
    private boolean isSubscribedToModel = false;
    private String viewError = null;

    protected ModelPresenterState presenterState = new ModelPresenterState(this);

    protected IAppContext appContext = AppContext.getInstance();

    private IContainerView presenterView; // view created for presenter

    // == Model containing element
    private Model model;
    private Model oldModel;
    long targetStartTime; // target start time

    // === UI error display stuff ==
    IContainerView errorBox;
    private ITextView errorView;
    private ILoadingView loadingView;
    // ==================================================

    // === Debug text display
    ITextView debugTextView;
    IContainerView debugTextContainer;
    // ==================================================

    private boolean isStarted;

    /**
     * Called after presenter is instantiated
     * and bound to model instance.
     *
     * @param parent parent object of view to draw on (view itself is not a presenterView)
     * @param model  item model element property
     */
    @Override
    public IView createView(IView parent, Model model)
    {
        if (isLogTrace()) {
            if (!AppContext.logger().isViewTraceEnabled()) {
                logTrace("create view on " + model.getClass());
            } else {
                logTrace("create view on " + model);
            }
        }

        // The view must exist before the first update. Overlays attach to it, and the info text is
        // only consumed when a view exists.
        presenterView = createPresenterView(parent);

        // The initial update is built here with update type INIT. The first fill goes through the
        // same update() path as later model changes.
        ModelUpdateInfo<Model> modelUpdate = new ModelUpdateInfo<>(ModelUpdateInfo.INIT, model);
        update(modelUpdate);

        return presenterView;
    }

    @Override
    public IView createModelView(IView parent, ModelElement<?> modelElement) {
        // Unchecked cast. The caller must pass an element of this presenter's model type.
        return createView(parent, (Model) modelElement);
    }

    @Override
    public void onUpdate(ModelUpdateInfo<? extends Model> update) {
        update(update);
    }

    @Override
    public void update(ModelUpdateInfo<? extends Model> modelUpdate)
    {
        if (isLogDebug()) {
            logTrace("update " + modelUpdate);
        }

        // Unsubscribe works on the current model field. It must run before the field is replaced,
        // or the old model keeps this listener.
        oldModel = getModel();
        if (modelUpdate.getSource() != oldModel) {
            unsubscribeFromModel();
        }
        model = modelUpdate.getSource();

        if (model != oldModel) {
            subscribeToModel();
        }

        if (modelUpdate.hasUpdate()) {
            try {
                updateItemView(modelUpdate);
                // Position is recomputed only for update type 278. Other updates refresh the view
                // alone.
                if (modelUpdate.getUpdateType() == 278) {
                    updatePosition(modelUpdate);
                }
            } catch (Throwable t) {
                // Any failure in a subclass view update is shown as a view error. It is not passed
                // to the caller.
                appContext.getLogger().error(this, "error updating item view", t);

                setViewError("" + t);
            }
        }

        // Overlays are refreshed on every update, even one without changes.
        updateErrorView();
        updateLoadingView();

        // The update source must not be null. It is dereferenced here and in updateLoadingView.
        String infoText = model.getInfoText();
        if (!StringUtils.isEmpty(infoText) && getPresenterView() != null) {
            showNotificationIfEnabled(infoText);
            // Cleared after showing, so the text appears once. Without a view it stays on the
            // model for a later update.
            model.setInfoText(null);
        }

        // oldModel is non-null only during update(). getOldModel is meaningful only inside
        // updateItemView or updatePosition.
        oldModel = null;
    }

    /**
     * Start listening
     * to item changes from here until unsubscribeFromModel.
     */
    public void subscribeToModel()
    {
        // Idempotent: repeated calls register the listener once.
        if (model != null && !isSubscribedToModel) {
            model.addModelListener(this);
            isSubscribedToModel = true;
        }
    }

    /**
     * Unsubscribes from changes to model.
     */
    public void unsubscribeFromModel()
    {
        if (model != null && isSubscribedToModel) {
            model.removeModelListener(this);
        }
        if (model == null && isSubscribedToModel) {
            logError("model set to null without unsubscribing first, memory leak expected!!!");
        }
        // The flag is reset even when there was no model to remove the listener from.
        isSubscribedToModel = false;
    }

    @Override
    public Model getModel()
    {
        return model;
    }

    @Override
    public IView getView()
    {
        return presenterView;
    }

    public Model getOldModel()
    {
        return oldModel;
    }

    public IContainerView createPresenterView(IView parent)
    {
        IContainerView view = Platform.UI.createContainerView(parent);
        view.setDimensions(IView.MATCH_PARENT, IView.MATCH_PARENT);
        return view;
    }

    public IContainerView getPresenterView()
    {
        return presenterView;
    }

    /**
     * Creates error view based on error value.
     */
    public void updateErrorView()
    {
        String error = getModel() != null ? model.getErrorText() : null;

        boolean showError = !StringUtils.isEmpty(error);

        // The overlay is removed when there is neither a model error nor a view error, or when
        // notifications are off. A model error takes precedence over the view error.
        if (!(model != null && showError || viewError != null) || !getAppContext().getSharedStore().isNotifyOn()) {
            if (errorBox != null) {
                errorBox.removeFromParent();
            }
            errorView = null;
            errorBox = null;
        } else {
            if (!showError) {
                error = viewError;
            }
            createErrorView(error);
        }
    }

    public void createErrorView(String error)
    {
        // Built once, and only after createView. Later calls just replace the text.
        if (errorView == null && presenterView != null) {

            ScaleTransform modelScale = getModelScale();

            IPlatformUI UI = Platform.UI;
            errorView = UI.createUITextView(presenterView);
            errorView.setTextSize(11);

            // Applies when the platform reports a size below the one just set. A reported size of
            // zero or less divides by 2 instead.
            if (errorView.getTextSize() < 11) {
                errorView.setTextSize(121 / (errorView.getTextSize() > 0 ? errorView.getTextSize() : 2));
            }
            errorView.setTextAlign(ITextView.TextAlignment.CENTER);
            errorView.setTextColor(0xffcc0000);

            errorView.setPositionAlign(IView.Alignment.CENTER);
            errorView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
            errorView.setPadding(2, 2, 2, 2, modelScale);
            errorView.setSingleLine(false);

            errorBox = UI.createContainerView(presenterView);
            int bubbleColor = Color.getColor(0x00ffefef, 0.8f);
            // corner radius kept between 2 and 6
            errorBox.setRoundedBackgroundColor(bubbleColor,
                Math.min(Math.max(modelScale.syRound(4), 2), 6), 1, Color.getColor(0x00ffaaaa, 1f));

            errorBox.addView(errorView);

            errorBox.setPositionAlign(IView.Alignment.CENTER);
            errorBox.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);

            presenterView.addView(errorBox);
        }

        if (AppContext.logger().isDebug(this)) {
            AppContext.logger().debug(this,"creating error view " + error);
        }

        if (errorView != null) {
            errorView.setContent("\u26A0 " + getSafeMessage(error));
            // The box may have been detached earlier, so it is re-added without being rebuilt.
            if (errorBox.getParent() == null) {
                presenterView.addView(errorBox);
            }
        }
    }

    /**
     * @param color in argb
     */
    public void showDebugInfo(String debugText, int color)
    {
        // Null or empty text removes the debug overlay. Non-empty text creates it on first use.
        if (!StringUtils.isEmpty(debugText)) {
            if (debugTextView == null) {

                ScaleTransform modelScale = getModelScale();

                IPlatformUI UI = Platform.UI;
                debugTextView = UI.createUITextView(presenterView);
                debugTextView.setTextSize(10);
                debugTextView.setTextAlign(ITextView.TextAlignment.CENTER);
                debugTextView.setPositionAlign(IView.Alignment.CENTER);
                debugTextView.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
                debugTextView.setPadding(5, 5, 5, 5, modelScale);
                debugTextView.setSingleLine(false);

                debugTextContainer = UI.createContainerView(presenterView);
                debugTextContainer.setRoundedBackgroundColor(Color.getColor(0x00cccccc, 0.4f), 4);

                debugTextContainer.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
                debugTextContainer.setDimensions(IView.MATCH_PARENT, IView.WRAP_CONTENT);
                debugTextContainer.setMargins(5, 5, 5, 5, modelScale);

                debugTextContainer.addView(debugTextView);

                presenterView.addView(debugTextContainer);
            }

            debugTextView.setTextColor(color);
            debugTextView.setContent("\uD83D\uDEE0 " + debugText);

        } else {
            if (debugTextContainer != null) {
                debugTextContainer.removeFromParent();
                debugTextView = null;
                debugTextContainer = null;
            }
        }
    }

    @Override
    public void setViewError(String error)
    {
        // Reference comparison. An equal but distinct string still triggers a refresh.
        if (viewError != error) {
            viewError = error;
            updateErrorView();
        }
    }

    @Override
    public String getViewError()
    {
        return viewError;
    }

    @Override
    public void clearViewError()
    {
        viewError = null;
        updateErrorView();
    }

    /**
     * @return true if has platform error or model error
     */
    @Override
    public boolean hasError()
    {
        // Unlike getError, this needs a non-null model when there is no view error.
        return viewError != null || model.hasError();
    }

    /**
     * @return error that can be visible.
     */
    @Override
    public String getError()
    {
        if (viewError != null) {
            return viewError;
        }
        return model != null && model.hasError() ? model.getErrorText() : null;
    }

    public void createLoadingView()
    {
        if (loadingView == null) loadingView = Platform.UI.createLoadingView(getPresenterView());
    }

    public void removeLoadingView()
    {
        if (loadingView != null) loadingView.removeFromParent();
        loadingView = null;
    }

    public void updateLoadingView()
    {
        // The loading view shows only while loading is incomplete and the model has no error.
        if (!model.isLoadComplete() && !model.hasError()) {
            createLoadingView();
            loadingView.setProgress(model.getDisplayName(), model.getDataSize(), model.getLoadProgress());
        } else {
            removeLoadingView();
        }
    }

    /**
     * Marks the presenter as prepared for the incoming transition
     * and stores the listener to notify.
     */
    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener onPreparedListener, TransitionType transitionType, TransitionConf transitionConf)
    {
        // Only records the state and listener. Nothing here calls the listener.
        presenterState.setPrepared(true);
        presenterState.setOnPreparedListener(onPreparedListener);
    }

    /**
     * Prepares the view to suspend and
     * in suspend call on complete.
     */
    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener onSuspendListener, TransitionType transitionType)
    {
        presenterState.setSuspended(true);
        presenterState.setOnSuspendedListener(onSuspendListener);
    }

    public void activateUpdate()
    {
        model.activateUpdate();
    }

    public void deactivateUpdate()
    {
        model.deactivateUpdate();
    }

    @Override
    public void setStartTargetTime(long targetStartTimeMillis)
    {
        this.targetStartTime = targetStartTimeMillis;
    }

    @Override
    public long getStartTargetTime()
    {
        return targetStartTime;
    }

    /**
     * Used when item can have freedom of starting with some delay;
     * the default starts immediately.
     */
    @Override
    public void waitBeforeStart(Runnable startRunnable)
    {
        // The default runs the start synchronously on the caller's thread.
        startRunnable.run();
    }

    /**
     * Called when item presenterView is about to be rendered.
     * Subscribes to the model and activates its updates.
     */
    @Override
    public void start()
    {
        // Subscribes on every call. Update activation happens only once until stop().
        subscribeToModel();
        if (!isStarted) {
            if (isLogDebug()) {
                logTrace("start");
            }
            isStarted = true;
            activateUpdate();
        }
    }

    /**
     * Called from stop() when the presenter was started.
     */
    public void deactivateOnStop()
    {
        deactivateUpdate();
    }

    /**
     * Called when item is no longer rendered.
     * It is expected that platform object won't
     * be garbage collected until destroy is called.
     */
    @Override
    public void stop()
    {
        // Always unsubscribes. Updates are deactivated only if the presenter was started.
        unsubscribeFromModel();
        if (isStarted) {
            if (isLogDebug()) {
                logTrace("stop");
            }
            deactivateOnStop();
            isStarted = false;
        }
    }

    /**
     * Called to destroy all view resources.
     * From this point, all strong object references must be nullified!
     */
    @Override
    public void destroy()
    {
        if (isLogDebug()) {
            logTrace("destroy");
        }
        // stop() runs before the model is cleared. This lets unsubscribe still reach the model
        // instead of logging the leak error.
        stop();
        if (getPresenterView() != null) {
            presenterView.removeAllViews();
            presenterView.removeFromParent();
            presenterView.dispose();
        }

        // Cleared so a destroyed presenter holds no view or model references.
        presenterView = null;
        model = null;
        oldModel = null;
        errorView = null;
        errorBox = null;
        debugTextView = null;
        debugTextContainer = null;
        loadingView = null;
    }

    /**
     * Called when validating transition before preparing.
     */
    @Override
    public boolean canTransitFrom(TransitionType transitionType)
    {
        return true;
    }

    public boolean isStarted()
    {
        return isStarted;
    }

    /**
     * Should be called by presenter, before preparing any effect.
     */
    @Override
    public void beforeTransitionFrom(TransitionType transitionType)
    {

    }

    /**
     * Called when validating transition before starting preparations.
     */
    @Override
    public boolean canTransitTo(TransitionType transitionType)
    {
        return true;
    }

    /**
     * Should be called by presenter, before preparing any effect.
     */
    @Override
    public void beforeTransitionTo(TransitionType transitionType)
    {

    }

    public abstract void updateItemView(ModelUpdateInfo<? extends Model> modelUpdate);

    public void updatePosition(ModelUpdateInfo<? extends Model> modelUpdate)
    {

    }

    public void showNotification(String message)
    {
        String safeMessage = getSafeMessage(message);
        Platform.UI.showScreenNotification(getPresenterView(), safeMessage);
    }

    public void showNotificationIfEnabled(String info)
    {
        if (isNotifyOn()) {
            showNotification(info);
        }
    }

    public String getSafeMessage(String message)
    {
        return AppContext.getInstance().getSafeMessage(message);
    }

    public boolean isNotifyOn()
    {
        return getAppContext().getSharedStore().isNotifyOn();
    }

    /**
     * Returns the presenter's app context, falling back to the default instance.
     */
    public IAppContext getAppContext()
    {
        return appContext != null ? appContext : AppContext.getInstance();
    }

    /**
     * Sets model for testing or UI driven development.
     *
     * @param model model instance.
     */
    public void setTestModel(Model model)
    {
        // Sets the field directly, without subscribing to the model or updating the view.
        this.model = model;
    }

    public void setViewScreenColor(IRegionView screenFillView)
    {
        Integer screenColor = getScreenColor();
        if (screenColor != null) {
            // Alpha is forced to full: 0x00ff0000 becomes 0xffff0000.
            screenFillView.setBackgroundColor(screenColor | 0xff000000); // force opaque
        }
    }

    public Integer getScreenColor()
    {
        Integer screenColor = appContext.getSharedStore().getScreenColor();
        // Never null here. It defaults to opaque black when the store has no color.
        return screenColor != null ? screenColor : 0xff000000;
    }

    /**
     * This method is used when model instance was already measured.
     * Can return default scale, if not applied yet.
     *
     * @return current model scale
     */
    public ScaleTransform getModelScale()
    {
        Model model = getModel();
        // Before a model is set, the default scale is used.
        return model != null ? model.getModelScale() : ModelElement.defaultModelScale;
    }
}
