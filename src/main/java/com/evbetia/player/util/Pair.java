/*
 * Holds two final values; equality and hashing use both values, and two nulls count as equal.
 */
package com.evbetia.player.util;

/**
 * Immutable pair of two values.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        // An instance of any Pair subclass can equal a Pair that holds the same values.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return java.util.Objects.equals(first, p.first) && java.util.Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // E.g. Pair("a", 1) prints as Pair{a 1}.
        return "Pair{" + first + " " + second + "}";
    }
}
