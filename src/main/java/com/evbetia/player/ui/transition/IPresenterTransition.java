/*
 * Contract for a transition between two presenters inside a container view: invoke runs the
 * transition and reports completion to the end listener, and reset abandons it. The factory
 * methods build the ITransitionDefinition values it uses. Effects, external sync and background
 * are settings stored on the transition.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.view.IContainerView;

public interface IPresenterTransition {
    
    public void invoke(
        IContainerView parent, 
        ITransitionEndListener endListener, 
        ITransitionDefinition transitionDef, 
        IModelPresenter<?> fromPresenter, 
        IModelPresenter<?> toPresenter);

    public void reset();
    
    public ITransitionDefinition createDefaultDefinition();
    
    public ITransitionDefinition createDefaultDefinition(long duration);
    
    public ITransitionDefinition createDefaultDefinition(TransitionConf transitionConf);
    
    public ITransitionDefinition createDefinition(long duration, float height, float width, String name);
    
    public void setEffectsEnabled(boolean enabled);

    public boolean getEffectsEnabled();
    
    public void setExternalSync(ITransitionMasterSlaveSync externalSync, String modelId);
    
    public ITransitionMasterSlaveSync getExternalSync();
    
    public void onExternalReady();
    
    public void setBackground(Object background);
    
    public Object getBackground();

}
