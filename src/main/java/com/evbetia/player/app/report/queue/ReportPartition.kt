package com.evbetia.player.app.report.queue

/**
 * Entries saved together in one report file; the prefix starts the file name.
 */
class ReportPartition<T>(
    val prefix: String,
    val entries: List<T>
)
