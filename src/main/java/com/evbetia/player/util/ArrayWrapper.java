/*
 * A growable array of runtime type T, with public data and size fields that callers read directly.
 * Valid entries sit at indexes 0 to size-1, and capacity is data.length. Growth doubles capacity
 * and keeps old contents only when asked.
 */
package com.evbetia.player.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

public class ArrayWrapper <T> {
	public Class<T> type;
	public T[] data;
	/**
	 * Count of valid leading entries; slots past it may still hold old references.
	 */
	public int size;

	public ArrayWrapper (int capacity, Class<T> type) {
		this.type = type;
		this.data = createArray(capacity);
		this.size = 0;
	}

	public void assignFrom (Collection<T> collection) {
		int size = collection.size();
		// No data is kept on growth because every valid slot is overwritten from index 0.
		ensureCapacity(size, false);
		// Slots past the new size keep whatever they held before.
		this.size = 0;
		for (T src : collection) {
			this.data[this.size ++] = src;
		}
	}

	public void assignFrom (T[] source) {
		assignFrom(source, 0, source.length);
	}

	public void assignFrom (T[] source, int srcPos, int length) {
		ensureCapacity(length, false);
		System.arraycopy(source, srcPos, this.data, 0, length);
		this.size = length;
	}

	public T[] getData() {
		return data;
	}

	public int getSize() {
		return size;
	}

	public void setSize (int newSize, boolean retainData) {
		// Shrinking only lowers size; growing with retainData false replaces the array, and the
		// old entries are lost.
		ensureCapacity(newSize, retainData);
		this.size = newSize;
	}

	public int getCapacity () {
		return this.data.length;
	}

	public void ensureCapacity (int desiredSize, boolean retainData) {
		// grow by doubling until the desired size fits
		if (desiredSize > this.data.length) {
			// An empty array starts at 1 before doubling. With capacity 0 and a desired size of 5,
			// it goes 1, 2, 4, 8; with capacity 3 and a desired size of 10, it goes 6, 12.
			int newCapacity = this.data.length > 0 ? this.data.length : 1;
			while (newCapacity < desiredSize) newCapacity <<= 1;

			if (retainData) {
				T[] temp = this.data;
				this.data = createArray(newCapacity);
				System.arraycopy(temp, 0, this.data, 0, temp.length);
			} else {
				this.data = createArray(newCapacity);
			}
		}
	}

	public void clear() {
		clear(true);
	}

	public void clear(boolean cleanData) {
		if (cleanData) {
			// Nulls every slot across the full capacity, not just up to size, so the references
			// are released.
			Arrays.fill(data, null);
		}
		this.size = 0;
	}

	@SuppressWarnings("unchecked")
	public T[] createArray (int size) {
		// Reflection builds a real T[] from the stored class, so the unchecked cast holds.
		return (T[]) Array.newInstance(this.type, size);
	}

	public static <T> ArrayWrapper<T> create(int capacity, Class<T> type) {
		return new ArrayWrapper<T>(capacity, type);
	}
}
