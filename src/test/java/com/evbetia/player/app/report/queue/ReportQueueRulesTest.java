/*
 * Unit tests of the report queues that need no Android runtime. AggregateReportQueue merges
 * entries that share a key, adding up counts and durations and keeping the later report time, and
 * it merges popped entries handed back with addBack into entries added since. PlainReportQueue
 * with an IntervalReportSplitter groups impressions by the 15-minute interval their play ends in
 * and by company, keeps the running interval queued, and releases it only on a full flush.
 */
package com.evbetia.player.app.report.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;
import com.evbetia.player.app.report.data.ImpressionReportEntry;
import com.evbetia.player.app.report.data.ImpressionReportQueueEntry;
import com.evbetia.player.util.time.TimeProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportQueueRulesTest {

    @Test
    public void equalKeysAggregateIntoOneEntry() {
        AggregateReportQueue queue = new AggregateReportQueue();
        // Both entries share screen, main, playlist, creative and file keys, so they merge: count
        // 1 + 2 = 3, duration 5000 + 7000 = 12000, report time the later 3000.
        assertEquals(1, queue.addEntry(new MediaReportEntry(1000L, "scr", "main", "pl", "cr", "f", 5000L, 1L)));
        assertEquals(1, queue.addEntry(new MediaReportEntry(3000L, "scr", "main", "pl", "cr", "f", 7000L, 2L)));
        // a playlist key equal to the main one and a null one are the same key
        assertEquals(2, queue.addEntry(new MediaReportEntry(2000L, "scr", "main", "main", "cr", "f", 1000L, 1L)));
        assertEquals(2, queue.addEntry(new MediaReportEntry(2500L, "scr", "main", null, "cr", "f", 1000L, 1L)));
        // Events merge by screen and name: touch 1 + 4 = 5 at the later time 4000, while swipe
        // gets its own key, which makes 4 keys in all.
        assertEquals(3, queue.addEntry(new EventReportEntry(2000L, "scr", "touch", 1L)));
        assertEquals(3, queue.addEntry(new EventReportEntry(4000L, "scr", "touch", 4L)));
        assertEquals(4, queue.addEntry(new EventReportEntry(4000L, "scr", "swipe", 1L)));

        // The aggregate queue does not split, so every entry comes back in one partition with an
        // empty prefix.
        List<ReportPartition<IAggregatableReportEntry<?>>> parts = queue.popEntries(false);
        assertEquals(1, parts.size());
        assertEquals("", parts.get(0).getPrefix());
        List<IAggregatableReportEntry<?>> entries = parts.get(0).getEntries();
        // Entries come out in the order their keys were first added: both media keys, then touch,
        // then swipe.
        assertEquals(4, entries.size());
        IMediaReportEntry media = (IMediaReportEntry) entries.get(0);
        assertEquals(3L, media.getPlayCount());
        assertEquals(12000L, media.getPlayDuration());
        assertEquals(3000L, media.getReportTime());
        assertEquals(2L, ((IMediaReportEntry) entries.get(1)).getPlayCount());
        IEventReportEntry touch = (IEventReportEntry) entries.get(2);
        assertEquals(5L, touch.getCount());
        assertEquals(4000L, touch.getReportTime());

        // Popping empties the queue, and a full flush of an empty queue gives an empty list.
        assertEquals(0, queue.size());
        assertTrue(queue.popEntries(true).isEmpty());
    }

    @Test
    public void entriesReturnedAfterAFailedSaveMergeWithNewOnes() {
        AggregateReportQueue queue = new AggregateReportQueue();
        // A pop of count 2, then a new count 3 with the same key, then addBack leaves one entry
        // with count 5 instead of two.
        queue.addEntry(new EventReportEntry(1000L, "scr", "touch", 2L));
        List<IAggregatableReportEntry<?>> popped = queue.popEntries(false).get(0).getEntries();
        queue.addEntry(new EventReportEntry(2000L, "scr", "touch", 3L));
        queue.addBack(popped);
        assertEquals(1, queue.size());
        List<IAggregatableReportEntry<?>> entries = queue.popEntries(false).get(0).getEntries();
        assertEquals(5L, ((IEventReportEntry) entries.get(0)).getCount());
        assertEquals(Collections.emptyList(), queue.popEntries(false));
    }

    /**
     * One impression interval: 15 minutes, 900000 ms.
     */
    static final long I = 15 * 60 * 1000L;

    /**
     * Only the company key and the play end vary between entries; every other argument is fixed.
     */
    static ImpressionReportQueueEntry played(String companyKey, long playEnd) {
        return new ImpressionReportQueueEntry("p1", companyKey, "scr", "pl", "cr", "m", "image", "imp", null,
                0, playEnd, 5000L, 1L, 0L, "");
    }

    @Test
    public void impressionsSplitByTheIntervalTheirPlayEndsInAndCompany() {
        TimeProvider now = new TimeProvider() {
            @Override
            public synchronized long getCurrentTime() {
                return 10 * I + 100;
            }
        };
        // wired as AppReportManager wires the impression queue
        PlainReportQueue<ImpressionReportQueueEntry> queue = new PlainReportQueue<>(new IntervalReportSplitter<>(
                ImpressionReportEntry::getPlayEndUtc, now, I, (start, e) -> start / I + "~" + e.companyKey + "~"));
        ImpressionReportQueueEntry a8 = played("a", 8 * I + 5), a9 = played("a", 9 * I), b9 = played("b", 10 * I - 1),
                a9late = played("a", 10 * I - 1), a10 = played("a", 10 * I);
        // Added out of order, and a10 comes first, to show that partitions follow the first entry
        // of each finished interval and company.
        for (ImpressionReportQueueEntry e : new ImpressionReportQueueEntry[] { a10, a9, a8, b9, a9late })
            queue.addEntry(e);

        List<String> prefixes = new ArrayList<>();
        List<List<ImpressionReportQueueEntry>> parts = new ArrayList<>();
        for (ReportPartition<ImpressionReportQueueEntry> part : queue.popEntries(false)) {
            prefixes.add(part.getPrefix());
            parts.add(part.getEntries());
        }
        // a10 is held back, so the order comes from a9 ("9~a~"), a8 ("8~a~") and b9 ("9~b~");
        // inside a partition entries keep insertion order.
        assertEquals(List.of("9~a~", "8~a~", "9~b~"), prefixes);
        assertEquals(List.of(List.of(a9, a9late), List.of(a8), List.of(b9)), parts);
        // the running interval stays queued until everything is flushed
        assertEquals(1, queue.size());
        // On a full flush the handed-back a8 comes out ahead of the held a10, each in its own
        // partition.
        queue.addBack(List.of(a8));
        List<ReportPartition<ImpressionReportQueueEntry>> all = queue.popEntries(true);
        assertEquals(2, all.size());
        assertEquals("8~a~", all.get(0).getPrefix());
        assertEquals(List.of(a10), all.get(1).getEntries());
        assertEquals(0, queue.size());
    }
}
