package com.evbetia.player.app.report.queue

import com.evbetia.player.util.time.TimeProvider

/**
 * Groups entries by the interval their time falls in and by the prefix made for it. Entries of the
 * interval still running stay in the list unless removeAll is set.
 */
class IntervalReportSplitter<T>(
    private val timeExtractor: (T) -> Long,
    private val timeProvider: TimeProvider,
    private val intervalMillis: Long,
    private val prefixFunction: (Long, T) -> String
) : ReportSplitter<T> {

    override fun split(entries: MutableList<T>, removeAll: Boolean): List<ReportPartition<T>> {
        val currentStart = intervalStart(timeProvider.currentTime)
        val partitions = LinkedHashMap<String, MutableList<T>>()
        val iterator = entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val start = intervalStart(timeExtractor(entry))
            if (removeAll || start < currentStart) {
                partitions.getOrPut(prefixFunction(start, entry)) { mutableListOf() }.add(entry)
                iterator.remove()
            }
        }
        return partitions.map { ReportPartition(it.key, it.value) }
    }

    private fun intervalStart(time: Long): Long = time - Math.floorMod(time, intervalMillis)
}
