package com.evbetia.player.util;

/**
 * Holds a value until closed.
 */
public interface Reference<V> extends AutoCloseable {
    V getValue();
}
