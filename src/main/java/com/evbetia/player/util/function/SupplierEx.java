package com.evbetia.player.util.function;

/**
 * Supplier whose get may throw the checked type E.
 */
public interface SupplierEx<T, E extends Throwable> {
    T get() throws E;
}
