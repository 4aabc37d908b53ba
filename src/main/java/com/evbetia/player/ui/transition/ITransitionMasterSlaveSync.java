package com.evbetia.player.ui.transition;

public interface ITransitionMasterSlaveSync {

    /**
     * Reports that the transition of the slideshow with this model id is ready to run.
     */
    void onTransitionReady(String modelId);
}
