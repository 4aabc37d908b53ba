package com.evbetia.collector.data;

/**
 * Entries whose keys are equal can be merged into one with add.
 */
public interface IAggregatableReportEntry<T> extends IReportEntry {
	Object getKey();
	/**
	 * Throws when the keys differ.
	 */
	void add(T entry);
	T cloneEntry();
}
