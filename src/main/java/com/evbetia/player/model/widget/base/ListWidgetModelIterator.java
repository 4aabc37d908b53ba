/*
 * Steps through a list of widget models forward or backward, using only items whose creative skip
 * reason is null, with optional looping and reshuffling when the walk reaches the end. It can also
 * seek to the item that should be playing at a given NTP time. To do that it maps the time and the
 * round start onto a 24-hour day and sums the durations of the items. Each item lasts the default
 * duration, or its own timeline duration when timeline durations are on and that value is at least
 * 3000 ms. itemIndex holds the last returned position, and -1 means none. Both seek methods store
 * one less than the target, so that the following next() moves onto it.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.ntp.ClockTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for iterating a set of widget items
 * 
 */
public class ListWidgetModelIterator extends Loggable implements IWidgetModelIterator {
	/**
	 * Applies to every item, unless timeline durations are on and the item's own duration
	 * qualifies.
	 */
	int defaultDuration = 3000; //in millis
	/**
	 * Kept by reference from setItems, and next() shuffles this same list in place, so a caller
	 * holding the list sees the new order.
	 */
	List<? extends WidgetModel<?>> items = Collections.emptyList();
	/**
	 * When this index is not one of the valid indices, next() restarts at the first valid item, or
	 * at the last one when moving backward.
	 */
	int itemIndex = -1;
	boolean useTimelineDurations = false;
	boolean isLoopEnabled = true;
	boolean shuffle = false;

	public ListWidgetModelIterator(int defaultDuration) {
		super();
		this.defaultDuration = defaultDuration;
	}
	public ListWidgetModelIterator(ListWidgetModelIterator from) {
		super();
		this.defaultDuration = from.defaultDuration;
		this.items = new ArrayList<>(from.items);
		this.itemIndex = from.itemIndex;
		this.useTimelineDurations = from.useTimelineDurations;
		this.isLoopEnabled = from.isLoopEnabled;
	}
	public ListWidgetModelIterator(boolean useTimelineDurations) {
		super();
		this.useTimelineDurations = useTimelineDurations;
	}
	/**
	 * The current index is kept. If it now falls outside the valid indices, next() restarts from
	 * the first valid item.
	 */
	public synchronized void setItems(List<? extends WidgetModel<?>> items) {
		this.items = items;
	}
	public synchronized void setItems(List<? extends WidgetModel<?>> items, int initialIndex) {
		this.items = items;
		if (!items.isEmpty()) this.itemIndex = initialIndex;
		else itemIndex = -1;
	}
	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}
	
	/**
	 * When looping is on, this is false only at the last valid item. When looping is off, it is
	 * true for any non-empty list.
	 */
	public synchronized boolean hasNext() {
		return !items.isEmpty() && (!isLoopEnabled || !isLastItem());
	}
	public synchronized int getCurrentIndex() { return itemIndex; }
	public synchronized void resetIndex() {
		itemIndex = -1;
	}
	/**
	 * The same bound is used for the whole cycle length, for the shortest remaining item time in
	 * seekToSync and for the smallest accepted timeline duration.
	 */
	static final int MIN_SLIDE_DURATION = 3000;		//in millis
	static final long DAY_MILLIS = 24 * 3600 * 1000;
	
	/**
	 * Returns the absolute NTP time at which the chosen item should finish, or null when there is
	 * nothing long enough to play.
	 */
	public synchronized Long seekToSync(long roundStartTime, long timeNtp, boolean trace) {
		//work in "daily" timeline
		long cycleDuration = 0;
		// The sum covers all items, including ones that next() would skip as invalid.
		for (int i = 0; i < items.size(); i++) {
			cycleDuration += getDuration(i);
		}
		if (items.isEmpty() || cycleDuration < MIN_SLIDE_DURATION) {
			itemIndex = -1;
			if (trace) {
				String msg;
				if (items.isEmpty()) msg = "no items";
				else msg = "duration " + cycleDuration +" is less than " + (MIN_SLIDE_DURATION / 1000) + "s";
				logInfo("[NTP] seekToSync skip " + msg);
			}
			return null;
		}
		// Both times become offsets within a 24-hour day, so the round start repeats every day.
		long timeDaily = timeNtp % DAY_MILLIS;
		long roundStartDaily = roundStartTime % DAY_MILLIS;
		long playedDyration = 0;
		// Elapsed time since the round start, wrapping past midnight. For example, a start at
		// 23:00 and a time of 01:00 give 86,400,000 - 79,200,000 = 7,200,000 ms. Equal offsets
		// give 0.
		if (timeDaily > roundStartDaily) {
			playedDyration = timeDaily - roundStartDaily;
		} else if (timeDaily < roundStartDaily) {
			playedDyration = DAY_MILLIS - (roundStartDaily - timeDaily);
		}
		// Example: with a cycle of 10,000 ms and 25,000 ms played, the position is 5,000 and the
		// current cycle began 20,000 ms after the round start.
		long sinceRoundStart = playedDyration % cycleDuration; 
		long roundStartOffset = playedDyration - sinceRoundStart;
		
		//now let's find the item which is currently should be playing
		int idx = 0;
		int dur = 0;
		// The loop stops at the first index whose accumulated start passes the position. With
		// durations 4000, 3000, 3000 and a position of 5000, it breaks at idx 2 with dur 7000, so
		// item 1 is current and ends at 7000.
		for(idx = 0; idx < items.size(); idx++) {
			if (dur > sinceRoundStart) break;	//accumulated duration passed the current position
			dur += getDuration(idx);
		}
		idx -= 1;	
		// Continuing the example, 7000 - 5000 = 2000 ms is left, which is under 3000, so item 2 is
		// chosen and dur becomes 10000. When the move passes the last item it wraps to 0, and dur
		// then extends into the next cycle.
		long roundDelta = dur - sinceRoundStart;
		if (roundDelta < MIN_SLIDE_DURATION) {
			logDebug("[NTP] remaining round " + roundDelta + " is too short, skipping to next item");
			idx++;
			if (idx >= items.size()) idx = 0;
			dur += getDuration(idx);
		}
		int oldIdx = itemIndex;
		// When idx is 0 this stores -1, and next() then falls back to the first valid item.
		itemIndex = idx - 1;	//next() is called at the end
		long itemFinishRoundOffset = dur;
		long itemFinishTime = calculateFinishTime(timeNtp, timeDaily, roundStartDaily, roundStartOffset, itemFinishRoundOffset);
		
		if (trace) {
			logInfo("[NTP] seekToSync(roundStart=" + ClockTime.formatLogTime(roundStartDaily) + ", time=" + ClockTime.formatLogTime(timeNtp) + ") " + getItemsTraceStr());
			logInfo("[NTP] seekToSync  itemIndex=" + itemIndex + " oldItemIndex=" + oldIdx + " itemFinishTime=" + ClockTime.formatLogTime(itemFinishTime) + " timeDaily="+ClockTime.formatLogTime(timeDaily) + " roundStartDaily=" + ClockTime.formatLogTime(roundStartDaily) + " roundStartOffset="+ClockTime.formatLogTime(roundStartOffset) + " itemFinishRoundOffset=" + ClockTime.formatLogTime(itemFinishRoundOffset) + " sinceRoundStart=" + ClockTime.formatLogTime(sinceRoundStart) + " playedDyration=" + (playedDyration) + " roundDelta=" + roundDelta);
		}
		return itemFinishTime;
	}
	
	public String getItemsTraceStr() {
		StringBuilder sb = new StringBuilder("");
		sb.append(items.size()+" items [");
		for(int i = 0; i < items.size(); i++) {
			sb.append(getDuration(i));
			sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}
	
	public synchronized WidgetModel<?> next() { return next(true); }
	public synchronized WidgetModel<?> previous() { return next(false); }
	
	/**
	 * If the current index is not valid, it jumps to the first valid item, or to the last one when
	 * moving backward. At the end it returns the same item again when looping is off, reshuffles
	 * and restarts when shuffle is on, and otherwise wraps around by modulo.
	 */
	public synchronized WidgetModel<?> next(boolean forward) {
		List<Integer> indices = listValidIndices();
		if (indices.isEmpty()) {
			return null;	
		}else if (!indices.contains(itemIndex)) {
			itemIndex = forward? indices.get(0) : indices.get(indices.size()-1);
			return items.get(itemIndex);
		}
		int idx = indices.indexOf(itemIndex);
		
		if ( forward ? idx == indices.size() - 1 : idx == 0) {
			if (!isLoopEnabled) {
				return items.get(itemIndex);
			} else if (shuffle) {
				Collections.shuffle(items);
				itemIndex = -1;
				// With itemIndex at -1, the recursive call takes the not-contained branch and
				// returns at once.
				return next(forward);
			}
		}
		
		if (forward) 	{ idx++; }
		else 			{ idx--; idx += indices.size(); }
		
		itemIndex = indices.get( idx % indices.size() );
		return items.get(itemIndex);
	}
	/**
	 * For an index of -1 or one out of range, this returns the default duration.
	 */
	public synchronized int currentDuration() {
		return getDuration(itemIndex);
	}
	private List<Integer> listValidIndices() {
		List<Integer> valid = new ArrayList<>();
		for(int i = 0; i < items.size(); i++) {
			WidgetModel<?> item = items.get(i);
			if (isItemValid(item))
				valid.add(i);
		}
		return valid;
	}
	protected boolean isItemValid(WidgetModel<?> item) {
		return item.getCreativeSkipReason() == null;
	}
	
	/**
	 * The timeline value is multiplied by 1000, so 5.5 becomes 5500 ms. A result under 3000, such
	 * as 2000, falls back to the default.
	 */
	private int getDuration(int i) {
		int duration = defaultDuration;
		if (useTimelineDurations && i >= 0 && i < items.size()) {
			int durationTimeline = (int)(items.get(i).getTimelineDuration() * 1000f);
			if (durationTimeline >= MIN_SLIDE_DURATION) {
				duration = durationTimeline;
			}
		}
		return duration;
	}
	public synchronized int getItemIndex() { return itemIndex; }
	
	public boolean isShuffle() { return shuffle; }
	
	public int getDefaultDuration() { return defaultDuration; }
	public void setDefaultDuration(int defaultDuration) { this.defaultDuration = defaultDuration; }
	
	public boolean isUseTimelineDurations() {
		return useTimelineDurations;
	}
	public void setUseTimelineDurations(boolean useCreativeDurations) {
		this.useTimelineDurations = useCreativeDurations;
	}
	/**
	 * Example: with 5 items, idx 7 stores 7 % 5 - 1 = 1, so next() moves to 2 if that item is
	 * valid. A negative idx is rejected.
	 */
	public synchronized boolean seekToIndex(int idx) {
		if (idx >= 0 && items.size() > 0) {
			itemIndex = (idx % items.size()) -  1;
			return true;
		}
		return false;
	}
	public synchronized boolean isLastItem() {
		List<Integer> indices = listValidIndices();
		return indices.isEmpty()  || itemIndex >= indices.get(indices.size()-1);
	}
	public boolean isLoopEnabled() {
		return isLoopEnabled;
	}
	public void setLoopEnabled(boolean isLoopEnabled) {
		this.isLoopEnabled = isLoopEnabled;
	}
	/**
	 * Returns true for an empty list.
	 */
	public synchronized boolean isLoadingFinished() {
		for(WidgetModel<?> item : items) {
			if (!item.isLoadingElementsFinished()) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Moves timeNtp back to the absolute round start: the same day, or the previous day when the
	 * time of day is before the start offset. It then adds the completed cycles and the end offset
	 * of the item. With equal offsets, timeNtp itself is the base.
	 */
	public static long calculateFinishTime(long timeNtp, long timeDaily, long roundStartDaily, long roundStartOffset, long itemFinishRoundOffset) {
		long finishTime = timeNtp;
		
		if (timeDaily > roundStartDaily) {
			finishTime -= timeDaily;			//shift time back to  00:00:00
			finishTime += roundStartDaily;		//shift time forward to matching offset
		} else if (timeDaily < roundStartDaily) {
			finishTime -= timeDaily;			//shift time back to 00:00:00
			finishTime += roundStartDaily;		//shift time forward to matching offset
			finishTime -= DAY_MILLIS;	//round started on the previous day
		}
		finishTime += roundStartOffset;			//adding completed rounds
		finishTime += itemFinishRoundOffset;	//adding item time in the round
		return finishTime;
	}
}
