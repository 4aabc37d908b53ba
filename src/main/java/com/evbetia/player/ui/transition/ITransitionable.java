package com.evbetia.player.ui.transition;

/** 
 * Specifies how exactly transition should occur between items.
 */
public interface ITransitionable {

    /**
     * The listener may be kept and called after prepareTransitionTo returns. VideoItemPresenter
     * holds it until its video view reports prepared.
     */
    public interface OnPrepareListener {
        void onPrepared(ITransitionable source);
    }

    public interface OnSuspendListener {
        void onSuspended(ITransitionable source);
    }

    /**
     * Called before item transition start
     */
    void beforeTransitionTo(TransitionType transition);

    /**
     * Called before item transition start
     */
    void beforeTransitionFrom(TransitionType transition);

    /**
     * Prepares the item for transition; the listener is notified when it is ready.
     */
    void prepareTransitionTo(OnPrepareListener prepareListener, TransitionType transition, TransitionConf transitionConf);
    
    /**
     * Performs suspending of media presenter
     * Clients can  use #OnSuspendListener to 
     * wait for media presenters are ready for clients to be destroyed
     */
    void prepareTransitionFrom(OnSuspendListener suspendListener, TransitionType transition);
    
    /** 
     * Indicates whether item is ready to start transition.
     */
    boolean canTransitTo(TransitionType transition);

    /** 
     * Indicates whether item is ready to finish transition.
     */
    boolean canTransitFrom(TransitionType transition);

    /**
     * Specifies how long transition lasts.
     * Returns -1 by default.
     * @return - transition duration
     */
    default public long getTransitionDuration() {
        // VideoItemPresenter overrides this with the video transition duration from the shared
        // store.
        return -1;
    }

}
