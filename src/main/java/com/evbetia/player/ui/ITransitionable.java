/*
 * Contract for views that take part in a presenter transition: they report which transition types
 * they accept, get hooks just before the switch, and call back the given listener once suspended
 * or prepared.
 */
package com.evbetia.player.ui;

public interface ITransitionable {
	
	public enum TransitionType {
		COVER,
		COMPLEX
	}
	
	 public interface OnSuspendListener {
		 public void onSuspended(ITransitionable suspendable);
	 }
	
	 public interface OnPrepareListener {
		 public void onPrepared(ITransitionable source);
	 }
	 
	 public boolean canTransitFrom(TransitionType transitionType);
	 
	 public boolean canTransitTo(TransitionType transitionType);
	 
	 public void beforeTransitionFrom(TransitionType transitionType);
	 
	 public void beforeTransitionTo(TransitionType transitionType);
	 
	 public void prepareTransitionFrom(OnSuspendListener listener, TransitionType transitionType);
	 
	 public void prepareTransitionTo(OnPrepareListener listener, TransitionType transitionType);
}
