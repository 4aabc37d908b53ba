package com.evbetia.player.util;

/**
 * Receives updates from an observable sender.
 */
public interface IListener<ObservableT, ArgT> {
    void update(ObservableT sender, ArgT arg);
}
