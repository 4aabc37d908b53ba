/*
 * Compares character sequences by content, whatever their concrete types.
 */
package com.evbetia.util;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Same characters, or both null.
     */
    public static boolean equal(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // contentEquals lets a String match a StringBuilder that holds the same characters.
        return a.toString().contentEquals(b);
    }
}
