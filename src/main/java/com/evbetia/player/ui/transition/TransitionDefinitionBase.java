/*
 * Holds a definition's type, configuration and in and out animations in public fields that the
 * getters and setters only read and write. PresenterTransitionBase.reset reads animationIn and
 * animationOut directly to cancel them. The default-animation methods of ITransitionDefinition are
 * left to subclasses.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.transition.animation.IAnimation;

public abstract class TransitionDefinitionBase implements ITransitionDefinition {

    public TransitionType transitionType;
    public TransitionConf transitionConf;
    /**
     * Both animations stay null until set, which is why reset checks each one before cancelling
     * it.
     */
    public IAnimation animationIn;
    public IAnimation animationOut;

    public TransitionDefinitionBase(TransitionType transitionType, TransitionConf transitionConf) {
        this.transitionType = transitionType;
        this.transitionConf = transitionConf;
    }

    @Override
    public TransitionType getTransitionType() {
        return transitionType;
    }

    public TransitionConf getTransitionConf() {
        return transitionConf;
    }

    public void setInAnimation(IAnimation animationIn) {
        this.animationIn = animationIn;
    }

    public void setOutAnimation(IAnimation animationOut) {
        this.animationOut = animationOut;
    }

    @Override
    public IAnimation getInAnimation() {
        return animationIn;
    }

    @Override
    public IAnimation getOutAnimation() {
        return animationOut;
    }
}
