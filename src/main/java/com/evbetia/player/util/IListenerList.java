/*
 * Declares a collection of listeners that is itself a listener of the same observable and argument
 * types, so it can be registered wherever a single listener is expected.
 */
package com.evbetia.player.util;

public interface IListenerList<ObservableT,ArgT> extends IListener<ObservableT, ArgT>{
 public void addListener(IListener<ObservableT, ArgT> listener);
 public void removeListener(IListener<ObservableT, ArgT> observer);
 public void clearListeners();
 @Override
 public void update(ObservableT sender, ArgT arg);
public int size();
public boolean isEmpty();
}
