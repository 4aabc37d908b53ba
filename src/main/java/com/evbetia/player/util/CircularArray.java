/*
 * Keeps elements in FIFO order in an array whose length is a power of two, so indices wrap with a
 * bitmask instead of a modulo. mHead is the slot of the first element and mTail the next free
 * slot. addLast writes at mTail and grows the array as soon as mTail catches up with mHead, so
 * mHead == mTail always means empty. The readers and popFirst move only mHead, and copy mirrors
 * the whole state into another instance.
 */
package com.evbetia.player.util;

/**
 * Ring buffer of objects over a power-of-two array, as LongCircularArray is for longs.
 */
public class CircularArray<T> {

    public Object[] mElements;
    public int mHead;
    public int mTail;
    /**
     * Array length minus one; (i & mask) wraps i into the array, e.g. with length 8, (7 + 1) & 7 =
     * 0.
     */
    public int mCapacityBitmask;

    public CircularArray(int initialCapacity) {
        if (initialCapacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        if (Integer.bitCount(initialCapacity) != 1) {
            // Rounds up to the next power of two, e.g. for 5, highestOneBit gives 4 and the shift
            // gives 8.
            initialCapacity = Integer.highestOneBit(initialCapacity) << 1;
        }
        mCapacityBitmask = initialCapacity - 1;
        mElements = new Object[initialCapacity];
    }

    /**
     * Runs only when the array is full, and unrolls the ring so the first element lands at index
     * 0. With n = 4 and mHead = 2, slots 2 and 3 move to 0 and 1, slots 0 and 1 move to 2 and 3,
     * and then mTail = 4.
     */
    private void doubleCapacity() {
        int p = mHead;
        int n = mElements.length;
        int r = n - p;
        int newCapacity = n << 1;
        if (newCapacity < 0) {
            throw new RuntimeException("Too big");
        }
        Object[] a = new Object[newCapacity];
        System.arraycopy(mElements, p, a, 0, r);
        System.arraycopy(mElements, 0, a, r, p);
        mElements = a;
        mHead = 0;
        mTail = n;
        mCapacityBitmask = newCapacity - 1;
    }

    public final void addLast(T e) {
        mElements[mTail] = e;
        // Growing right here keeps a free slot, so a full array is never mistaken for an empty
        // one.
        if ((mTail = (mTail + 1) & mCapacityBitmask) == mHead) {
            doubleCapacity();
        }
    }

    @SuppressWarnings("unchecked")
    public final T popFirst() {
        if (mHead == mTail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        T result = (T) mElements[mHead];
        // Clears the slot so the array no longer references the removed object.
        mElements[mHead] = null;
        mHead = (mHead + 1) & mCapacityBitmask;
        return result;
    }

    @SuppressWarnings("unchecked")
    public final T getFirst() {
        if (mHead == mTail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return (T) mElements[mHead];
    }

    @SuppressWarnings("unchecked")
    public final T getLast() {
        if (mHead == mTail) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return (T) mElements[(mTail - 1) & mCapacityBitmask];
    }

    @SuppressWarnings("unchecked")
    public final T get(int position) {
        if (position < 0 || position >= size()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return (T) mElements[(mHead + position) & mCapacityBitmask];
    }

    public final int size() {
        // Masking turns a wrapped negative difference into the count, e.g. mTail 1, mHead 6 and
        // mask 7 give (1 - 6) & 7 = 3.
        return (mTail - mHead) & mCapacityBitmask;
    }

    public final boolean isEmpty() {
        return mHead == mTail;
    }

    /**
     * dst ends with the same slots, indices and mask as this array.
     */
    public void copy(CircularArray<T> dst) {
        // Reallocates only when the lengths differ; the element references themselves are shared
        // between both arrays.
        if (dst.mElements.length != mElements.length) {
            dst.mElements = new Object[mElements.length];
        }
        System.arraycopy(mElements, 0, dst.mElements, 0, mElements.length);
        dst.mHead = mHead;
        dst.mTail = mTail;
        dst.mCapacityBitmask = mCapacityBitmask;
    }

    /**
     * Removes the first element, if any, and appends e: the size stays the same when not empty.
     */
    @SuppressWarnings("unchecked")
    public final T popFirstAddLast(T e) {
        // On an empty array this returns null and only appends.
        T result = null;
        if (mHead != mTail) {
            result = (T) mElements[mHead];
            mElements[mHead] = null;
            mHead = (mHead + 1) & mCapacityBitmask;
        }
        addLast(e);
        return result;
    }
}
