package com.evbetia.player.ui.transition;

/**
 * A slideshow whose transitions run in step with a master slideshow (or that is such a master).
 */
public interface ITransitionMasterSlave {

    String getModelId();

    /**
     * The model id of the master; blank for a master or a free slideshow.
     */
    String getMasterId();

    boolean isSlave();

    IPresenterTransition getTransition();

    /**
     * Starts the next (or, with reverse, the previous) transition under the shared sync.
     */
    void startTransition(ITransitionMasterSlaveSync sync, boolean reverse);

    /**
     * Called by the sync when every party is ready to run its transition.
     */
    void onExternalReady();
}
