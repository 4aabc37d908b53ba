/*
 * Checks under Robolectric how DailyInterval parses an "H:MM..H:MM" daily window and tests a
 * calendar's time of day against it. It also checks how StringDateUtil turns text such as
 * "2026-03-15 10:00:00" into a Date and judges start and expiry against a given now.
 */
package com.evbetia.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateIntervalRulesTest {

    @Test
    public void dailyIntervalParsesAndMatchesAcrossMidnight() {
        // The start lies after the end, so the window wraps past midnight: 23:30 and 6:29 fall
        // inside it, while the end time 6:30 itself and noon do not.
        DailyInterval night = new DailyInterval("22:00..6:30");
        assertTrue(night.hasValue());
        assertTrue(night.matchesTime(at(23, 30)));
        assertTrue(night.matchesTime(at(6, 29)));
        assertFalse(night.matchesTime(at(6, 30)));
        assertFalse(night.matchesTime(at(12, 0)));

        // Without a wrap, the start 8:00 counts but the end 17:00 does not, so the window is
        // half-open.
        DailyInterval day = new DailyInterval("8:00..17:00");
        assertTrue(day.matchesTime(at(8, 0)));
        assertFalse(day.matchesTime(at(17, 0)));
    }

    @Test
    public void dailyIntervalRejectsBadValuesAndThenMatchesAnyTime() {
        // An hour of 25 or a missing ".." leaves the interval without a value, and such an
        // interval then matches any time, as the 3:00 case shows.
        assertFalse(new DailyInterval("25:00..06:00").hasValue());
        assertFalse(new DailyInterval("8-17").hasValue());
        assertTrue(new DailyInterval("8-17").matchesTime(at(3, 0)));
        // The four-number constructor pads each field to two digits, so hour 8 and minute 5 print
        // as "08:05".
        assertEquals("08:05..17:00", new DailyInterval(8, 5, 17, 0).getStringValue());
    }

    @Test
    public void scheduleDatesParseWithCalendarMonthsAndBounds() {
        StringDateUtil util = new StringDateUtil();
        // The month is checked against Calendar.MARCH, so the "03" in the text must land on the
        // zero-based March constant.
        Date now = new GregorianCalendar(2026, Calendar.MARCH, 15, 12, 0, 0).getTime();
        Date start = util.stringToDate("2026-03-15 10:00:00", now, false);
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(2026, c.get(Calendar.YEAR));

        // A start equal to now already counts as started, while an expiry equal to now is not yet
        // expired. EXPIRE_DEFAULT_DATE counts as expired at this now.
        assertTrue(util.isStartDate("2026-03-15 12:00:00", now, false));
        assertFalse(util.isExpireDate("2026-03-15 12:00:00", now, false));
        assertTrue(util.isExpireDate(StringDateUtil.EXPIRE_DEFAULT_DATE, now, false));
        // Unparsable text is not treated as started, and a date without its time part gives null.
        assertFalse(util.isStartDate("not a date", now, false));
        assertNull(util.stringToDate("2026-03-15", now, false));
    }

    /**
     * Builds a time on one fixed day, so only the hour and minute vary between cases.
     */
    private static Calendar at(int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.JANUARY, 1, hour, minute);
    }
}
