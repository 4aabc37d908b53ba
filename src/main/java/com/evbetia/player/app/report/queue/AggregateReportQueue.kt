/*
 * Queues aggregatable entries by key in insertion order and merges a repeated key into the entry
 * already queued. It hands out the whole batch as one partition. Every method synchronizes on the
 * queue instance, and that monitor is reentrant, so addBack can call addEntry while it holds the
 * lock.
 */
package com.evbetia.player.app.report.queue

import com.evbetia.collector.data.IAggregatableReportEntry

/**
 * Keeps one entry per key: an entry whose key is already queued is added to the queued one.
 */
class AggregateReportQueue : ReportQueue<IAggregatableReportEntry<*>> {

    private val reportEntries = LinkedHashMap<Any, IAggregatableReportEntry<*>>()

    @Synchronized
    override fun addEntry(entry: IAggregatableReportEntry<*>): Int {
        val queued = reportEntries[entry.key]
        if (queued == null) {
            reportEntries[entry.key] = entry
        } else {
            @Suppress("UNCHECKED_CAST")
            (queued as IAggregatableReportEntry<Any>).add(entry)
        }
        // The count is of distinct keys, not of calls: adding keys a, b, a returns 1, 2, 2.
        return reportEntries.size
    }

    @Synchronized
    override fun popEntries(removeAll: Boolean): List<ReportPartition<IAggregatableReportEntry<*>>> {
        if (reportEntries.isEmpty()) {
            return emptyList()
        }
        // The values are copied first, because clear() on the next line would also empty the map's
        // live values view.
        val entries = ArrayList(reportEntries.values)
        reportEntries.clear()
        return listOf(ReportPartition("", entries))
    }

    @Synchronized
    override fun size(): Int = reportEntries.size

    @Synchronized
    override fun addBack(entries: List<IAggregatableReportEntry<*>>) {
        // Returned entries are merged like new ones, so if their key was queued again since the
        // pop, they are added into that newer entry.
        entries.forEach { addEntry(it) }
    }
}
