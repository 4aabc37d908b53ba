/*
 * Keeps listeners through WeakReferences, so registering does not by itself keep a listener
 * reachable, and fans update calls out to those still alive. Every method that touches the list
 * synchronizes on this instance, and the list is created lazily by the first addListener.
 * addListener, removeListener and update prune cleared references as they go, so size may count
 * listeners already collected.
 */
package com.evbetia.player.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Thread safe list of listeners, stores listeners by weak references
 */
public class WeakListenerList<ObservableT, ArgT> implements IListenerList<ObservableT, ArgT> {

	/**
	 * Null until the first addListener; every reader checks for null.
	 */
	List<WeakReference<? extends IListener<ObservableT, ArgT>>> listeners;

	@Override
	public synchronized void addListener(IListener<ObservableT, ArgT> listener) {
		if (listeners == null) {
			listeners = new ArrayList<>(1);
		}
		// Pruning runs only when at least two entries exist.
		if (listeners.size() > 1) { // remove collected listeners
			for (Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> iterator = listeners.iterator(); iterator.hasNext();) {
				WeakReference<? extends IListener<ObservableT, ArgT>> ref = iterator.next();
				if (ref.get() == null) {
					iterator.remove();
				}
			}
		}
		// Duplicates are allowed; adding the same listener twice makes update call it twice.
		listeners.add(new WeakReference<>(listener));
	}

	@Override
	public synchronized void removeListener(IListener<ObservableT, ArgT> listener) {
		if (listeners != null) {
			for (Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> iterator = listeners.iterator(); iterator.hasNext();) {
				WeakReference<? extends IListener<ObservableT, ArgT>> ref = iterator.next();
				IListener<ObservableT, ArgT> element = ref.get();
				// Cleared references are removed along the way, and the method stops at the first
				// live match found by equals, so one registration of a duplicate goes per call.
				if (listener.equals(element) || element == null) {
					iterator.remove();
					if (element != null) {
						return;
					}
				}
			}
		}
	}

	@Override
	public synchronized void clearListeners() {
		if (listeners != null) {
			listeners.clear();
		}
	}

	@Override
	public void update(ObservableT observable, ArgT arg) {
		// Live listeners are copied under the lock and called outside it. A listener may therefore
		// add or remove listeners during its callback without a ConcurrentModificationException,
		// and a slow listener does not hold the lock.
		List<IListener<ObservableT, ArgT>> localList = null;
		synchronized (this) {
			if (listeners != null) {
				localList = new ArrayList<>(listeners.size());
				Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					WeakReference<? extends IListener<ObservableT, ArgT>> ref = iterator.next();
					IListener<ObservableT, ArgT> element = ref.get();
					if (element != null) {
						localList.add(element);
					} else {
						iterator.remove();
					}
				}
			}
		}
		if (localList != null) {
			for (IListener<ObservableT, ArgT> iListener : localList) {
				// An exception from a listener propagates and skips the remaining listeners.
				iListener.update(observable, arg);
			}
		}
	}

	@Override
	public synchronized int size() {
		return listeners != null ? listeners.size() : 0;
	}

	@Override
	public synchronized boolean isEmpty() {
		return listeners != null ? listeners.isEmpty() : true;
	}
}
