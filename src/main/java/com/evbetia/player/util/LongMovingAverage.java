/*
 * Averages the last maxSize values from a running total. When full, add() subtracts the evicted
 * oldest value. getAverage() truncates (3 and 4 give 3) and returns 0 when empty.
 */
package com.evbetia.player.util;

public class LongMovingAverage {

	public final LongCircularArray entries;
	public final int maxSize;
	public long total = 0;


	public LongMovingAverage(int capacity) {
		this.entries = new LongCircularArray(capacity);
		this.maxSize = capacity;
	}



	public long getAverage() {
		int samples = entries.size();
		return (samples == 0) ? 0 : total/samples;
	}

	public void add(long val) {
		if (entries.size() == maxSize) {
			total -= entries.popFirst();
		}

		entries.addLast(val);
		total += val;
	}


}
