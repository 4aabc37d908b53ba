/*
 * Declares a callback that receives one value and returns nothing.
 */
package com.evbetia.player.util.function;

public interface Consumer<F> {
    void accept(F value);
}
