/*
 * Checks ClockWidgetModel.getDateTimeFormat, which builds a formatter from a pattern and a
 * TimeZoneData. A normal pattern formats in the named zone, and an unknown zone id formats as UTC.
 * A null pattern gives short date and time styles, "1" gives a full date with a medium time, and
 * the one-character "y" is still read as a pattern.
 */
package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.model.widget.base.TimeZoneData;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.junit.Test;

/**
 * The clock's pattern rules (ClockWidgetModel, also under CountdownWidgetModel).
 */
public class ClockFormatTest {

    private static final long NOON_UTC = 1797336000000L; // 2026-12-15 12:00 UTC

    /**
     * Only the zone name is set; the formatter depends on nothing else here.
     */
    private static TimeZoneData zone(String name) {
        TimeZoneData zone = new TimeZoneData();
        zone.name = name;
        return zone;
    }

    @Test
    public void patternsFormatInTheGivenZone() {
        assertEquals("21:00 JST", ClockWidgetModel.getDateTimeFormat("HH:mm z", zone("Asia/Tokyo")).format(NOON_UTC));
        assertEquals("07:00", ClockWidgetModel.getDateTimeFormat("HH:mm", zone("America/New_York")).format(NOON_UTC));
        // An unknown id gives 12:00, the same as UTC for this instant.
        assertEquals("12:00", ClockWidgetModel.getDateTimeFormat("HH:mm", zone("Not/AZone")).format(NOON_UTC));
    }

    @Test
    public void oneCharacterPresetsPickDateAndTimeStyles() {
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        // The expected strings use the default locale, as the widget's formatter does, so the test
        // holds under any locale.
        Locale l = Locale.getDefault();
        assertEquals(FastDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, tokyo, l).format(NOON_UTC),
                ClockWidgetModel.getDateTimeFormat(null, zone("Asia/Tokyo")).format(NOON_UTC));
        assertEquals(FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, tokyo, l).format(NOON_UTC),
                ClockWidgetModel.getDateTimeFormat("1", zone("Asia/Tokyo")).format(NOON_UTC));
        // Not a style preset: "y" formats as the plain year pattern.
        assertEquals("2026", ClockWidgetModel.getDateTimeFormat("y", zone("Asia/Tokyo")).format(NOON_UTC));
    }
}
