/*
 * Declares a one-argument function that may throw a declared exception type.
 */
package com.evbetia.player.util.function;

public interface FunctionEx<R,T,E extends Throwable> {
    R apply(T input) throws E;
}
