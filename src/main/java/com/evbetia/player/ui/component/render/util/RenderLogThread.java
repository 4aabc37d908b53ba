/*
 * Runs as a background thread that prints frame timing statistics to standard output about every
 * 200 ms until it is interrupted. Each pass reads a snapshot from the given TimeStatCounter and
 * writes one line, starting with the tag, only when that snapshot has at least one sample.
 */
package com.evbetia.player.ui.component.render.util;

import com.evbetia.player.util.TimeStatCounter;

public class RenderLogThread extends Thread {
    StringBuilder out = new StringBuilder();

    TimeStatCounter statCounter;
    String tag;

    public RenderLogThread(TimeStatCounter statCounter, String tag) {
        this.statCounter = statCounter;
        this.tag = tag;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            TimeStatCounter.TimeStatsData drawStats = statCounter.getStats();

            if (drawStats != null) {
                if (drawStats.count > 0) {
                    // The builder is truncated and reused on every pass rather than allocated
                    // again.
                    out.setLength(0);
                    out.append(tag).append(" ");
                    out.append("avg:").append(drawStats.getAvgMs()).append(" ");
                    out.append("max:").append(drawStats.getMaxMs()).append(" ");
                    out.append(drawStats.getMax1Ms()).append(" ");
                    out.append(drawStats.getMax2Ms()).append(" ");
                    out.append("min:").append(drawStats.getMinMs()).append(" ");
                    out.append(drawStats.getMin1Ms()).append(" ");
                    out.append(drawStats.getMin2Ms()).append(" ");
                    out.append("fps:").append(drawStats.getTPS()).append(" ");
                    out.append("cnt:").append(drawStats.getCount()).append(" ");
                    out.append("prd:").append(drawStats.getDurationMs()).append(" ");
                    // mfps is 1e9 divided by the average; for example, an average of 16,666,667
                    // gives 60. The range after it divides by the largest value first, so the
                    // lower rate comes first.
                    out.append("mfps:").append(TimeStatCounter.msDecimalFormat.format(1000000000F / drawStats.getAvg())).append(" ");
                    out.append(TimeStatCounter.msDecimalFormat.format(1000000000L / drawStats.getMax())).append("..")
                            .append(TimeStatCounter.msDecimalFormat.format(1000000000L / drawStats.getMin()));

                    System.out.println(out);
                }
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag when it throws, so the flag is set again here to
                // let the loop condition end the thread.
                this.interrupt();
            }
        }
    }
}
