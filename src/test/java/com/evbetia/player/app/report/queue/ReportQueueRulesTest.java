package com.evbetia.player.app.report.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetia.collector.data.IAggregatableReportEntry;
import com.evbetia.collector.data.IEventReportEntry;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.impl.EventReportEntry;
import com.evbetia.collector.data.impl.MediaReportEntry;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class ReportQueueRulesTest {

    @Test
    public void equalKeysAggregateIntoOneEntry() {
        AggregateReportQueue queue = new AggregateReportQueue();
        assertEquals(1, queue.addEntry(new MediaReportEntry(1000L, "scr", "main", "pl", "cr", "f", 5000L, 1L)));
        assertEquals(1, queue.addEntry(new MediaReportEntry(3000L, "scr", "main", "pl", "cr", "f", 7000L, 2L)));
        // a playlist key equal to the main one and a null one are the same key
        assertEquals(2, queue.addEntry(new MediaReportEntry(2000L, "scr", "main", "main", "cr", "f", 1000L, 1L)));
        assertEquals(2, queue.addEntry(new MediaReportEntry(2500L, "scr", "main", null, "cr", "f", 1000L, 1L)));
        assertEquals(3, queue.addEntry(new EventReportEntry(2000L, "scr", "touch", 1L)));
        assertEquals(3, queue.addEntry(new EventReportEntry(4000L, "scr", "touch", 4L)));
        assertEquals(4, queue.addEntry(new EventReportEntry(4000L, "scr", "swipe", 1L)));

        List<ReportPartition<IAggregatableReportEntry<?>>> parts = queue.popEntries(false);
        assertEquals(1, parts.size());
        assertEquals("", parts.get(0).getPrefix());
        List<IAggregatableReportEntry<?>> entries = parts.get(0).getEntries();
        assertEquals(4, entries.size());
        IMediaReportEntry media = (IMediaReportEntry) entries.get(0);
        assertEquals(3L, media.getPlayCount());
        assertEquals(12000L, media.getPlayDuration());
        assertEquals(3000L, media.getReportTime());
        assertEquals(2L, ((IMediaReportEntry) entries.get(1)).getPlayCount());
        IEventReportEntry touch = (IEventReportEntry) entries.get(2);
        assertEquals(5L, touch.getCount());
        assertEquals(4000L, touch.getReportTime());

        assertEquals(0, queue.size());
        assertTrue(queue.popEntries(true).isEmpty());
    }

    @Test
    public void entriesReturnedAfterAFailedSaveMergeWithNewOnes() {
        AggregateReportQueue queue = new AggregateReportQueue();
        queue.addEntry(new EventReportEntry(1000L, "scr", "touch", 2L));
        List<IAggregatableReportEntry<?>> popped = queue.popEntries(false).get(0).getEntries();
        queue.addEntry(new EventReportEntry(2000L, "scr", "touch", 3L));
        queue.addBack(popped);
        assertEquals(1, queue.size());
        List<IAggregatableReportEntry<?>> entries = queue.popEntries(false).get(0).getEntries();
        assertEquals(5L, ((IEventReportEntry) entries.get(0)).getCount());
        assertEquals(Collections.emptyList(), queue.popEntries(false));
    }
}
