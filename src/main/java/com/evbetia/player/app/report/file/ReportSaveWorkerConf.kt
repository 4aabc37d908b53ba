/*
 * Holds the settings for one report save worker, which AppReportConf passes by position; xTrace
 * defaults to false.
 */
package com.evbetia.player.app.report.file

class ReportSaveWorkerConf (
    val name: String,
    val directoryName: String,
    val fileExtension: String,
    val queueSizeFlushTrigger: Int,
    val queueOverflowDiscard: Int,
    val queueFlushIntervalSec: Int,
    val initDelaySec: Int,
    val cleanupFileAge: Long,
    val maxFileCount: Int,
    val xTrace: Boolean = false
)
