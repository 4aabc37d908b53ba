/*
 * Holds two shared ReportSaveWorkerConf presets, for play counts and impressions, as static
 * companion values.
 */
package com.evbetia.player.app.report

import com.evbetia.player.app.report.file.ReportSaveWorkerConf

class AppReportConf {

    companion object {
        /**
         * The L in 1000L makes 2,592,000 × 1000 a Long (2,592,000,000 ms), a value too large for
         * an Int.
         */
        @JvmStatic
        val playCountSaveConf = ReportSaveWorkerConf("PlayCount", "play", "mpr",
            1_000, 1_200, 2 * 60, 2 * 60,
            30 * 24 * 60 * 60 * 1000L, 10_000
        )

        @JvmStatic
        val impressionSaveConf = ReportSaveWorkerConf("Impression", "impression", "imr",
            1_000, 1_200, 15 * 60, 2 * 60,
            48 * 60 * 60 * 1000L, 500
        )
    }

}
