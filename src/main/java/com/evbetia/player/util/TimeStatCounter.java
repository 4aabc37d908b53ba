/*
 * Collects nanosecond durations of start/end sections into a TimeStatsData window and hands the
 * window out once it is older than measureTreshold (default 1e9 ns, one second). The first start
 * in a window sets its beginTime, and end adds the elapsed time. getStats swaps in a fresh window,
 * stamps finishTme and calls calculate to turn the running sum into an average and a throughput;
 * while the window is younger, it returns null. Only the calculated flag is volatile; nothing else
 * is synchronized.
 */
package com.evbetia.player.util;

import java.text.DecimalFormat;

public class TimeStatCounter {
	public long startTime;
	public long measureTreshold = 1000000000L;
	public TimeStatsData currentStats = new TimeStatsData();

	public void start() {
		startTime = System.nanoTime();
		if(currentStats.beginTime <= 0){
			currentStats.beginTime = System.nanoTime();
		}
	}

	public void end() {
		// An end arriving after getStats swapped windows, but before the next start, is dropped
		// because the fresh window's beginTime is still 0.
		if(currentStats.beginTime > 0){
			currentStats.add(System.nanoTime() - startTime);
		}
		// -1 marks that no section is open.
		startTime = -1;
	}

	/**
	 * One measurement window: count, a sum that becomes the average, the three largest and three
	 * smallest values, and after calculate the window length and throughput.
	 */
	public static class TimeStatsData {
		public long beginTime;
		public long finishTme;
		public long duration;
		public long count;
		public long max = Integer.MIN_VALUE;
		public long max1 = Integer.MIN_VALUE;
		public long max2 = Integer.MIN_VALUE;
		public long min = Long.MAX_VALUE;
		public long min1 = Long.MAX_VALUE;
		public long min2 = Long.MAX_VALUE;
		public float avg = 0;
		public long tps;
		
		/**
		 * Once calculate sets this, add ignores further values, so a handed-out window stays
		 * fixed.
		 */
		public volatile boolean calculated;

		public void reset(){
			beginTime = -1;
			finishTme = -1;
			max = Integer.MIN_VALUE;
			max1 = Integer.MIN_VALUE;
			max2 = Integer.MIN_VALUE;
			min = Long.MAX_VALUE;
			min1 = Long.MAX_VALUE;
			min2 = Long.MAX_VALUE;
			avg = 0;
			count = 0;
			calculated = false;
		}
		
		public void add(long value){
			if(!calculated){
				count++;
				// Keeps the top three by shifting down: after 5, 9, 7 the result is max=9, max1=7,
				// max2=5. The min chain below mirrors it.
				if(value > max){
					max2 = max1;
					max1 = max;
					max = value;
				} else if(value > max1){
					max2 = max1;
					max1 = value;
				} else if(value > max2){
					max2 = value;
				}
				if(value < min){
					min2 = min1;
					min1 = min;
					min = value;
				} else if(value < min1){
					min2 = min1;
					min1 = value;
				} else if(value < min2){
					min2 = value;
				}
				// avg holds the running sum until calculate divides it by count.
				avg += value;
			}
		}

		public void calculate() {
			calculated = true;
			duration = finishTme - beginTime;
			if(count > 0){
				avg = avg / count;
				// Samples per second: 50 samples over a 2e9 ns window gives 1e9*50/2e9 = 25.
				// Multiplying before dividing keeps integer precision.
				tps = 1000000000L * count / duration;
			} else {
				// An empty window reports -1 for the average and 0 for throughput.
				avg = -1;
				tps = 0;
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
			return duration / 1000000L;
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
		
		public long getMaxMs(){
			// Nanoseconds to whole milliseconds, truncated toward zero.
			return (long) (max / 1e6);
		}
		
		public long getMax1Ms(){
			return (long) (max1 / 1e6);
		}
		
		public long getMax2Ms(){
			return (long) (max2 / 1e6);
		}
		
		public long getMinMs(){
			return (long) (min / 1e6);
		}
		
		public long getMin1Ms(){
			return (long) (min1 / 1e6);
		}
		
		public long getMin2Ms(){
			return (long) (min2 / 1e6);
		}
		
		public long getAvgMs(){
			return (long) (avg / 1e6);
		}

		public boolean isCalculated() {
			return calculated;
		}

		public long getTPS() {
			return tps;
		}
		
	}

	public static final DecimalFormat msDecimalFormat = new DecimalFormat("#.##");

	public TimeStatsData getStats() {
		TimeStatsData stats = null;
		long current = System.nanoTime();
		// The window is returned only once it spans more than measureTreshold; until then, null is
		// returned and collection continues.
		if (current - currentStats.beginTime > measureTreshold) {
			stats = currentStats;
			// The window is swapped before calculate, so new samples land in the fresh window.
			currentStats = new TimeStatsData();
			stats.finishTme = System.nanoTime();
			stats.calculate();
		}
		return stats;
	}
	
	public void setMeasureTresholdMs(long ms){
		// Converts milliseconds to nanoseconds: 500 gives 500000000.
		this.measureTreshold = ms * 1000000L;
	}
}
