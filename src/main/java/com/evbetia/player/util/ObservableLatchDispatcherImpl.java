/*
 * Raises the flag under the lock but notifies outside it, then drops all listeners, so each is
 * told once. A listener added after set() is not stored but called at once on the adding thread.
 */
package com.evbetia.player.util;

class ObservableLatchDispatcherImpl implements ObservableLatch.ObservableLatchDispatcher {

	public boolean isSet;
	public WeakListenerList<ObservableLatch, Boolean> listeners = new WeakListenerList<>();

	public ObservableLatchDispatcherImpl() {
	}

	@Override
	public synchronized boolean isSet() {
		return isSet;
	}

	@Override
	public void set() {
		synchronized (this) {
			this.isSet = true;
		}
		this.listeners.update(this, Boolean.TRUE);
		this.listeners.clearListeners();
	}


	@Override
	public void addListener(IListener<ObservableLatch, Boolean> listener) {
		boolean updateNow = false;
		synchronized (this) {
			if (this.isSet) {
				updateNow = true;
			} else {
				listeners.addListener(listener);
			}
		}

		if (updateNow) {
			listener.update(this, Boolean.TRUE);
		}
	}

	@Override
	public void removeListener(IListener<ObservableLatch, Boolean> listener) {
		listeners.removeListener(listener);
	}

}
