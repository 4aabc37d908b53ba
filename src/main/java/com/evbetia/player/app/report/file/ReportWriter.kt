/*
 * Single-method writer that prints one entry to a PrintWriter, which may be null.
 */
package com.evbetia.player.app.report.file

import com.evbetia.collector.data.IReportEntry
import java.io.IOException
import java.io.PrintWriter

fun interface ReportWriter<T> {
    @Throws(IOException::class)
    fun writeReportEntry(entry: T, out: PrintWriter?)

    companion object {
        // Returns the shared entryWriter typed for any IReportEntry subtype; the unchecked cast
        // holds because the lambda calls only IReportEntry's method.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : IReportEntry> reportEntryWriter() = entryWriter as ReportWriter<T>

        @JvmStatic
        val entryWriter = ReportWriter<IReportEntry> { entry, out -> entry.writeReportEntry(out) }
    }

}
