/*
 * Describes one transition as a type, a configuration and a pair of in and out animations, with
 * methods that create default animations, optionally for a given duration.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.transition.animation.IAnimation;

public interface ITransitionDefinition {
    
    /**
     * Used by PresenterTransitionBase.createDefinition whenever it is given a duration of zero or
     * less.
     */
    public static final int DEFAULT_TRANSITION_DURATION = 1000;

    void setInAnimation(IAnimation animationIn);

    void setOutAnimation(IAnimation animationOut);

    IAnimation getInAnimation();

    IAnimation getOutAnimation();
    
    public void createDefaultInAnimation();
    
    public void createDefaultInAnimation(long duration);
    
    public void createDefaultOutAnimation();
    
    public void createDefaultOutAnimation(long duration);

    public TransitionType getTransitionType();
    
    public TransitionConf getTransitionConf();
}
