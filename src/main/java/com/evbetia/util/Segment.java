/*
 * Exposes a slice of a char array as a CharSequence; callers set array, offset and count directly,
 * and indices are relative to offset.
 */
package com.evbetia.util;

/**
 * Window of count chars at offset in a shared array, read without copying.
 */
public class Segment implements CharSequence {
    public char[] array;
    public int offset;
    public int count;

    @Override
    public int length() {
        return count;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= count) {
            throw new StringIndexOutOfBoundsException(index);
        }
        // E.g. offset 3 and index 1 read array[4].
        return array[offset + index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end > count || start > end) {
            throw new StringIndexOutOfBoundsException(start);
        }
        // Unlike charAt, this copies the range into a new String.
        return new String(array, offset + start, end - start);
    }

    @Override
    public String toString() {
        // A null array prints as nothing, whatever value count holds.
        return array != null ? new String(array, offset, count) : "";
    }
}
