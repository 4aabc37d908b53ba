package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;

public interface ITransitionEndListener {

    /**
     * Called once the transition from fromPresenter to toPresenter has run; duration is the time it
     * took in milliseconds. ignoreStart is set when the end was reached through the background
     * path; the incoming presenter is then not started by the listener.
     */
    void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long duration, boolean ignoreStart);
}
