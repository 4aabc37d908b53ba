/*
 * A one-way flag that listeners can observe; create() returns a dispatcher whose set() raises it
 * and notifies them.
 */
package com.evbetia.player.util;

public interface ObservableLatch {

    boolean isSet();

	
	void addListener(IListener<ObservableLatch, Boolean> listener);
	
	void removeListener(IListener<ObservableLatch, Boolean> listener);
	

	public static ObservableLatchDispatcher create() {
        return new ObservableLatchDispatcherImpl();
    }

	
	
	public static interface ObservableLatchDispatcher extends ObservableLatch {
		void set();
	}

}
