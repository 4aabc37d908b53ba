package com.evbetia.player.util.function;

/**
 * Function from A to B.
 */
public interface Function<A, B> {
    B apply(A input);
}
