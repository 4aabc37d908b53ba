/*
 * Delegates null-safe equality, array-based hashing and toString building to the JDK and Guava.
 */
package com.evbetia.player.util;

import com.google.common.base.MoreObjects;

/**
 * Equality, hashing and toString helpers.
 */
public final class Objects {
    private Objects() {
    }

    public static boolean equal(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    /**
     * Hashes the varargs array element by element, so equal arguments in the same order give equal
     * hashes.
     */
    public static int hashCode(Object... objects) {
        return java.util.Arrays.hashCode(objects);
    }

    public static MoreObjects.ToStringHelper toStringHelper(Object self) {
        return MoreObjects.toStringHelper(self);
    }
}
