package com.evbetia.player.ui;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.view.IView;

/**
 * Binds a model element to a platform view: creates the view, keeps it updated, starts, stops and
 * takes part in transitions.
 */
public interface IModelPresenter<M extends ModelElement<?>> extends ITransitionable {

    IView createView(IView parent, M model);

    IView createModelView(IView parent, ModelElement<?> modelElement);

    void update(ModelUpdateInfo<? extends M> modelUpdate);

    M getModel();

    IView getView();

    void setViewError(String error);

    String getViewError();

    void clearViewError();

    boolean hasError();

    String getError();

    void setStartTargetTime(long targetStartTimeMillis);

    long getStartTargetTime();

    /**
     * Runs startRunnable when the presenter is ready to start; it may be at once.
     */
    void waitBeforeStart(Runnable startRunnable);

    void start();

    void stop();

    void destroy();
}
