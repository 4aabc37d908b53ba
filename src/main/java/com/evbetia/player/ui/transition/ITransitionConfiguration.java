/*
 * Declares a contract for transition setups that build default entry and exit animations,
 * optionally with an explicit duration, and report their transition type.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionConfiguration {
    int DEFAULT_TRANSITION_DURATION = 1000;

    void createDefaultInAnimation();
    void createDefaultInAnimation(long duration);
    void createDefaultOutAnimation();
    void createDefaultOutAnimation(long duration);

    TransitionType getTransitionType();
}
