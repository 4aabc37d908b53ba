package com.evbetia.player.util;

/**
 * Ring buffer of longs over a power-of-two array. mHead == mTail means empty. Any add that makes
 * them meet doubles the array at once, so it is never left full between calls.
 */
public class LongCircularArray {

	public long[] mElements;
    public int mHead; //index of the first element
    public int mTail; //index of the next free position after the last element
    /**
     * Always mElements.length - 1, so "i & mask" wraps an index: with length 8, (0 - 1) & 7 = 7.
     */
    public int mCapacityBitmask;

	public LongCircularArray() {
		this(8);
	}

	/**
     * Allocate empty array.  Use doubleCapacity() to grow.
     */
    public LongCircularArray(int initialCapacity) {
        if (initialCapacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        if (Integer.bitCount(initialCapacity) != 1) {
            // Round to a power of two so the bitmask works.
            initialCapacity = Integer.highestOneBit(initialCapacity) << 1;
        }

        // The length must be a power of two for the mask arithmetic to wrap correctly.
        mCapacityBitmask = initialCapacity - 1;
        mElements = new long[initialCapacity];
    }

    /**
     * Doubles the capacity of this array. Call only when full, i.e.,
     * when head and tail have wrapped around to become equal.
     */
    public final void doubleCapacity() {
        // Only valid right after an add made head meet tail. Unrolls into a fresh array: with n =
        // 8 and head 5, old[5..7] go to a[0..2] and old[0..4] to a[3..7], giving head 0 and tail
        // 8.
        int p = mHead;
        int n = mElements.length;
        int r = n - p; // number of elements to the right of p
        int newCapacity = n << 1;
        // 2^30 shifted once turns negative, so the array cannot grow past 2^30 slots.
        if (newCapacity < 0) {
            throw new RuntimeException("Too big");
        }
        long[] a = new long[newCapacity];
        System.arraycopy(mElements, p, a, 0, r);
        System.arraycopy(mElements, 0, a, r, p);
        mElements = a;
        mHead = 0;
        mTail = n;
        mCapacityBitmask = newCapacity - 1;
    }

    public final void addFirst(long e) {
        // The check follows the write, so head meeting tail here means full, not empty.
        mHead = (mHead - 1) & mCapacityBitmask;
        mElements[mHead] = e;
        if (mHead == mTail) {
            doubleCapacity();
        }
    }

    public final void addLast(long e) {
        mElements[mTail] = e;
        if ( (mTail = (mTail + 1) & mCapacityBitmask) == mHead) {
            doubleCapacity();
        }
    }


	/**
	 * Throws on empty rather than returning a default, and resets the freed slot to 0.
	 */
	public final long popFirst() {
		long result = 0;

        if (mHead != mTail) {
        	result = mElements[mHead];
			mElements[mHead] = 0;
            mHead = (mHead + 1) & mCapacityBitmask;
        } else {
        	throw new ArrayIndexOutOfBoundsException();
        }

        return result;
    }

	public final long popLast() {
		long result = 0;

        if (mHead != mTail) {
        	int index = (mTail - 1) & mCapacityBitmask;
        	result = mElements[index];
        	mElements[index] = 0;
        	mTail = index;
        } else {
        	throw new ArrayIndexOutOfBoundsException();
        }

        return result;
    }


	public final long getFirst() {
        if (mHead != mTail) {
        	return mElements[mHead];
        } else {
        	throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final long getLast() {
        if (mHead != mTail) {
        	return mElements[(mTail - 1) & mCapacityBitmask];
        } else {
        	throw new ArrayIndexOutOfBoundsException();
        }
    }


	public final long get(int position) {
		if (position < 0 || position >= size()) {
        	throw new ArrayIndexOutOfBoundsException();
        }

		// position counts from the head, not from index 0.
		return mElements[(mHead+position) & mCapacityBitmask];
    }

	/**
     * Returns the number of elements in this array.
     *
     * @return the number of elements in this list
     */
    public final int size() {
    	// The mask keeps the result non-negative after wrap: head 6, tail 2, length 8 gives (2 -
    	// 6) & 7 = 4.
    	return (mTail - mHead) & mCapacityBitmask;
    }

	/**
     * Returns {@code true} if this array contains no elements.
     *
     * @return {@code true} if this list contains no elements
     */
	public final boolean isEmpty() {
		return mHead == mTail;
	}

	/**
	 * dst ends with the same slots, indices and mask as this array. Its array is reused only when
	 * the lengths already match.
	 */
	public void copy(LongCircularArray dst) {
		if (dst.mElements.length != mElements.length) {
			dst.mElements = new long[mElements.length];
			dst.mCapacityBitmask = mCapacityBitmask;
		}

		System.arraycopy(mElements,0,dst.mElements,0,mElements.length);
		dst.mHead = mHead;
		dst.mTail = mTail;
		dst.mCapacityBitmask = mCapacityBitmask;
	}


    /**
     * When not empty, the size stays the same. When empty, it only appends and returns 0 instead
     * of throwing.
     */
    public final long popFirstAddLast(long e) {
        long result = 0;

        if (mHead != mTail) {
        	result = mElements[mHead];
        	 mElements[mHead] = 0;
             mHead = (mHead + 1) & mCapacityBitmask;
        }

        // pushing
        mElements[mTail] = e;
        mTail = (mTail + 1) & mCapacityBitmask;

        return result;
    }
}
