/*
 * Shared base for presenter transitions. It holds the current definition, the from and to
 * presenters, the readiness and external-sync flags, and the effects switch. All definition
 * factories funnel into createDefaultDefinition(TransitionConf), which subclasses supply, and
 * createDefinition adds named animations on top of it. reset cancels the current animations and
 * then calls the subclass's clean.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters;
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters;

public abstract class PresenterTransitionBase extends Loggable implements IPresenterTransition {

    protected TransitionDefinitionBase transitionDef;
    protected IModelPresenter<?> fromPresenter;
    protected IModelPresenter<?> toPresenter;
    protected ITransitionEndListener transitionEndListener;
    /**
     * Set to true only by setExternalSync with a non-null sync, and never cleared in this class.
     */
    protected boolean waitForExternalReady = false;
    protected boolean internalTransitionReady = false;
    protected boolean externalTransitionReady = false;
    protected ITransitionMasterSlaveSync externalSync = null;
    protected String slaveModelId;
    protected boolean fromReady = false;
    protected boolean toReady = false;
    protected boolean effectsEnabled = true;

    @Override
    public ITransitionDefinition createDefaultDefinition() {
        return createDefaultDefinition(TransitionConf.DEFAULT);
    }

    @Override
    public ITransitionDefinition createDefaultDefinition(long duration) {
        // Copies the default configuration through its builder, changing only the duration.
        TransitionConf conf = TransitionConf.DEFAULT.from().setDuration(duration).build();
        return createDefaultDefinition(conf);

    }

    @Override
    public ITransitionDefinition createDefinition(long duration, float height, float width, String name) {
        // For example, createDefinition(0, h, w, "Slide Right") uses 1000 both for the definition
        // and for both translate animations.
        if (duration <= 0)
            duration = ITransitionDefinition.DEFAULT_TRANSITION_DURATION;

        ITransitionDefinition defTransition = createDefaultDefinition(TransitionConf.DEFAULT.from().setDuration(duration)
                .build());
        IAnimationFactory factory = Platform.UI.createAnimationFactory();
        // Switching on a String requires a non-null name. "Slide Right" sets an in animation based
        // on -width and an out animation based on width. "Scale" sets only an in animation, and
        // any other name returns the default definition unchanged.
        switch (name) {
        case "Slide Right":
            defTransition.setInAnimation(factory.createTranslateAnimation(new TranslateAnimationParameters(-width, 0.0f, 0.0f, 0.0f,
                    duration)));
            defTransition.setOutAnimation(factory.createTranslateAnimation(new TranslateAnimationParameters(0.0f, 0.0f, width, 0.0f,
                    duration)));
            break;
        case "Scale":
            defTransition.setInAnimation(factory.createScaleAnimation(new ZoomAnimationParameters(0.0f, 0.0f, 1.0f, 1.0f, 0.5f, 0.5f,
                    duration)));
            break;
        default:
            break;
        }
        return defTransition;
    }

    @Override
    public void setEffectsEnabled(boolean enabled) {
        effectsEnabled = enabled;
    }

    @Override
    public boolean getEffectsEnabled() {
        return effectsEnabled;
    }

    public abstract void clean();

    @Override
    public void setExternalSync(ITransitionMasterSlaveSync externalSync, String slaveModelId) {
        // A null sync is ignored, which keeps the previous sync and model id.
        if (externalSync != null) {
            this.externalSync = externalSync;
            this.slaveModelId = slaveModelId;
            waitForExternalReady = true;
        }
    }

    @Override
    public ITransitionMasterSlaveSync getExternalSync() {
        return externalSync;
    }

    @Override
    public void reset() {
        // Each animation is cancelled only if present, and clean() runs even when there is no
        // definition.
        if (transitionDef != null) {
            if (transitionDef.animationIn != null) {
                transitionDef.animationIn.cancel();
            }
            if (transitionDef.animationOut != null) {
                transitionDef.animationOut.cancel();
            }
        }
        clean();
    }
}
