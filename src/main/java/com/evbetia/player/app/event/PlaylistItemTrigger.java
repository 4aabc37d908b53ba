/*
 * Tracks how one playlist item responds to an event: the event type, a trigger count, flags for
 * scheduled, triggered, finished and forced play, an optional transition configuration and event
 * data. The item is held only through a weak reference. Once the item is collected,
 * getPlaylistItem returns null, isReadyForPlay turns false, and equality and hashing treat the
 * item as null. Setting event data also pushes it to the item while the item is still reachable.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.transition.TransitionConf;

import java.lang.ref.WeakReference;
import java.util.Map;

public class PlaylistItemTrigger {

	/**
	 * Stays null after the no-argument constructor; getPlaylistItem and toString both check for
	 * that.
	 */
	private WeakReference<PlaylistItem<?>> itemRef = null;
	private String eventType = null;
	private long triggers = 0;
	private boolean triggered;
	private boolean finishedPlay;
	private boolean scheduled;
	private boolean forced;
	private TransitionConf transitionConf = null; 
	private Map<String,Object> eventData;
		
	public PlaylistItemTrigger(){
		
		setEventType(null);
		setTriggers(0);
		setTriggered(false);
		finishedPlay = false;
		scheduled = false;
	}
	
	public PlaylistItemTrigger(
		PlaylistItem<?> item, 
		String eventType, 
		Map<String,Object> eventData, 
		long triggers
	) {
		// Runs the no-argument constructor first so the flags start false before the item and
		// event data are applied. The event data step must follow the itemRef assignment because
		// it reads that reference.
		this();
		this.itemRef = new WeakReference<PlaylistItem<?>>(item);
		setEventType(eventType);
		setTriggers(triggers);
		 setContentParameters(eventData);
	}
	
	
	public void setContentParameters(Map<String,Object> eventData) {
		this.eventData = eventData;
		
		PlaylistItem<?> item = itemRef.get();
		if (item != null)
			item.setContentParameters(eventData);

	}
	
	public PlaylistItemTrigger(
			PlaylistItem<?> item, 
			String eventType, 
			long triggers
		) {
			// Passes null event data, which setContentParameters still forwards to the item.
			this(item,eventType,null,triggers);
		}
		
	

	public PlaylistItem<?> getPlaylistItem() {
		return itemRef != null ? itemRef.get() : null;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public long getTriggers() {
		return triggers;
	}

	public void setTriggers(long triggers) {
		this.triggers = triggers;
	}
	
	public boolean isTriggered() {
		return triggered;
	}

	public void setTriggered(boolean triggered) {
		this.triggered = triggered;
	}
	
	/**
	 * True only when scheduled, triggered and finishedPlay are all set; forced plays no part.
	 */
	public boolean isCompleted(){
		
		return isScheduled() && this.isTriggered() && this.isFinishedPlay();
	}
	
	/**
	 * Ignores the scheduled flag. A fresh trigger whose item is still reachable is ready, and it
	 * stops being ready once it is marked triggered or finished, or once its item is collected.
	 */
	public boolean isReadyForPlay(){
		return (!this.isTriggered() && !this.isFinishedPlay() && getPlaylistItem() != null);
	}
	
	public boolean isFinishedPlay() {
		return finishedPlay;
	}

	public void setFinishedPlay(boolean finishedPlay) {
		this.finishedPlay = finishedPlay;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public boolean isForced() {
		return forced;
	}
	
	

	/**
	 * Covers the same three values as equals: event type, the currently reachable item and
	 * triggers, with the long folded by XOR of its high and low 32 bits. The result changes once
	 * the item is collected, since the item part then becomes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((eventType == null) ? 0 : eventType.hashCode());
		result = prime * result
				+ ((getPlaylistItem() == null) ? 0 : getPlaylistItem().hashCode());
		result = prime * result + (int) (triggers ^ (triggers >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlaylistItemTrigger other = (PlaylistItemTrigger) obj;
		if (eventType == null) {
			if (other.eventType != null)
				return false;
		} else if (!eventType.equals(other.eventType))
			return false;
		if (getPlaylistItem() == null) {
			if (other.getPlaylistItem() != null)
				return false;
		} else if (!getPlaylistItem().equals(other.getPlaylistItem()))
			return false;
		if (triggers != other.triggers)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PlaylistItemTrigger [item=" + ((itemRef != null && itemRef.get() != null)? itemRef.get() : itemRef) + ", eventType="
				+ eventType + ", triggers=" + triggers + ", triggered="
				+ triggered + ", finishedPlay=" + finishedPlay
				+ ", scheduled=" + scheduled + "]";
	}
	
	public TransitionConf getTransitionConf() {
	
		return transitionConf;
	}

	public void setTransitionConf(TransitionConf transitionConf) {
		this.transitionConf = transitionConf;
	}
}
