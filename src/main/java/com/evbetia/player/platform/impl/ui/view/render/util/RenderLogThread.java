/*
 * Runs a background loop that, about five times a second, reads timing statistics from a shared
 * TimeStatCounter. Whenever at least one sample has been recorded, it prints one summary line to
 * standard output with average, maximum and minimum times, rates, count and period. The thread
 * ends once it is interrupted.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import com.evbetia.player.util.TimeStatCounter;

public class RenderLogThread extends Thread {
    public TimeStatCounter statCounter;

    public String tag;
    public StringBuilder out = new StringBuilder();

    public RenderLogThread(TimeStatCounter renderStats, String tag) {
        this.statCounter = renderStats;
        this.tag = tag;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {

            TimeStatCounter.TimeStatsData stats = statCounter.getStats();

            if (stats != null && stats.count > 0) {
                // Reuses one StringBuilder for every line; setLength(0) drops the previous line
                // before the new one is appended.
                out.setLength(0);
                out.append(tag);
                out.append(" avg:");
                out.append(stats.getAvgMs());

                out.append(" max:");
                out.append(stats.getMaxMs());
                out.append(" ");
                out.append(stats.getMax1Ms());
                out.append(" ");
                out.append(stats.getMax2Ms());
                out.append(" min:");
                out.append(stats.getMinMs());
                out.append(" ");
                out.append(stats.getMin1Ms());
                out.append(" ");
                out.append(stats.getMin2Ms());

                out.append(" fps:");
                out.append(stats.getTPS());
                out.append(" cnt:");
                out.append(stats.getCount());
                out.append(" prd:");
                out.append(stats.getDurationMs());

                out.append(" mfps:");
                // Divides one billion by the average, maximum and minimum times to turn them into
                // per-second rates, so a time of 16,666,667 gives 60. The longest time gives the
                // lowest rate, so the range prints as low..high.
                out.append(TimeStatCounter.msDecimalFormat.format(1000f*1000f*1000f / stats.getAvg()));
                out.append(" ");
                out.append(TimeStatCounter.msDecimalFormat.format(1000L*1000*1000 / stats.getMax()));
                out.append("..");
                out.append(TimeStatCounter.msDecimalFormat.format(1000L*1000*1000 / stats.getMin()));

                System.out.println(out);
            }

            // Thread.sleep clears the interrupt flag when it throws, so interrupt() sets the flag
            // again and the while check then ends the loop.
            try {
                Thread.sleep(200);}
            catch (InterruptedException e) {
                interrupt();
            }
        }
    }
}
