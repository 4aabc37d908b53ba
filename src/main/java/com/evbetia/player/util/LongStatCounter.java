/*
 * Accumulates long samples into a LongStatsData window and returns that window from getStats()
 * once it is older than measureTreshold nanoseconds by System.nanoTime(). On that poll a fresh
 * window replaces it, and the old one gets its finish time and is finalized by calculate(). After
 * that it ignores further samples and serves as a fixed snapshot of count, average and the three
 * largest and smallest values.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

/**
 * Not thread-safe
 */
public class LongStatCounter {
	public static final DecimalFormat msDecimalFormat = new DecimalFormat("#.##");

	public long measureTreshold= 1_000_000_000l;	// 1s in ns


	public LongStatsData currentStats = new LongStatsData();


	public LongStatCounter() {
	}


	public void add(long data) {
		currentStats.add(data);
	}

	/**
	 * Returns null until the window passes the threshold. beginTime is stamped here rather than in
	 * add(), so the window's clock starts at the first poll.
	 */
	public LongStatsData getStats() {
		//TODO: this method calls System.nanoTime() several times, slow?

		if (currentStats.beginTime <= 0) {
			currentStats.beginTime = System.nanoTime();
		}


		LongStatsData result = null;

		long now = System.nanoTime();
		if (now - currentStats.beginTime > measureTreshold) {
			result = currentStats;

			// Swapped before calculate() so that later add() calls go to the new window, whose
			// beginTime stays 0 until the next poll stamps it.
			currentStats = new LongStatsData();

			result.finishTme = System.nanoTime();
			result.calculate();
		}

		return result;
	}


	public void setMeasureTresholdMs(long msDelta) {
		// Converts milliseconds to nanoseconds, e.g. 250 gives 250,000,000.
		this.measureTreshold = msDelta * 1_000_000l;
	}









	public static class LongStatsData {
		public long beginTime;
		public long finishTme;
		public long duration;
		public long max = Integer.MIN_VALUE;
		public long max1 = Integer.MIN_VALUE;
		public long max2 = Integer.MIN_VALUE;
		public long min = Long.MAX_VALUE;
		public long min1 = Long.MAX_VALUE;
		public long min2 = Long.MAX_VALUE;
		public float avg = 0;
		public long count = 0;
		public volatile boolean calculated = false;

		public void reset() {
			this.beginTime = -1;
			this.finishTme = -1;
			this.max = Integer.MIN_VALUE;
			this.max1 = Integer.MIN_VALUE;
			this.max2 = Integer.MIN_VALUE;
			this.min = Long.MAX_VALUE;
			this.min1 = Long.MAX_VALUE;
			this.min2 = Long.MAX_VALUE;
			this.avg = 0;
			this.count = 0;
			this.calculated = false;
		}


		/**
		 * Keeps the three largest and smallest values by shifting slots down: adding 5, 9, 7
		 * leaves max 9, max1 7, max2 5. A value equal to max takes the next slot, so duplicates
		 * can fill several slots.
		 */
		public void add(long data) {

			if (!calculated) {
				count++;

				if (data > max) {
					max2 = max1;
					max1 = max;
					max = data;
				} else if (data > max1) {
					max2 = max1;
					max1 = data;
				} else if (data > max2) {
					max2 = data;
				}

				if (data < min) {
					min2 = min1;
					min1 = min;
					min = data;
				} else if (data < min1) {
					min2 = min1;
					min1 = data;
				} else if (data < min2) {
					min2 = data;
				}

				// avg holds the running sum until calculate() divides it by count.
				avg += data;
			} else {
				//ignore new data;
			}
		}

		public void calculate() {
			calculated = true;
			duration = finishTme - beginTime;
			if (count > 0) {
				avg = avg / count;
			} else {
				// -1 marks a window with no samples.
				avg = -1;
			}
		}

		public long getBeginTime() {
			return beginTime;
		}

		public long getFinishTme() {
			return finishTme;
		}

		public long getDuration() {
			return duration;
		}

		public long getDurationMs() {
			return duration /1000_000;
		}

		public long getCount() {
			return count;
		}

		public long getMax() {
			return max;
		}

		public long getMax1() {
			return max1;
		}

		public long getMax2() {
			return max2;
		}

		public long getMin() {
			return min;
		}

		public long getMin1() {
			return min1;
		}

		public long getMin2() {
			return min2;
		}

		public float getAvg() {
			return avg;
		}

		public long getMaxMs() {
			return (long) (max / 1000000d);
		}

		public long getMax1Ms() {
			return (long) (max1 / 1000000d);
		}

		public long getMax2Ms() {
			return (long) (max2 /1000000d);
		}

		public long getMinMs() {
			return (long) (min / 1000000d);
		}

		public long getMin1Ms() {
			return (long) (min1 / 1000000d);
		}

		public long getMin2Ms() {
			return (long) (min2 / 1000000d);
		}

		public long getAvgMs() {
			return (long) (avg / 1000000d);
		}


		public boolean isCalculated() {
			return calculated;
		}
	}



}
