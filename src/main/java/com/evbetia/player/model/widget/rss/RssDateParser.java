/*
 * Turns RSS and Atom date strings into Date objects by trying a fixed set of English-locale
 * SimpleDateFormat patterns, then the Date(String) constructor. Each instance keeps its own list
 * of formats and reorders it so the pattern that matched last is tried first on the next call.
 * This helps because dates within one feed tend to share a format. When nothing parses, the caller
 * chooses between getting null and getting the current time with an error logged.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class RssDateParser {
    
    static private final String[] datePatterns = {
        "EEE, dd MMM yyyy hh:mm aa zzz",
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, dd MMM yyyy HH:mm Z",
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ss.SSS Z",
        "yyyy-MM-dd'T'HH:mm:ssz",
        "yyyy-MM-dd'T'HH:mm:ssZz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "EEE, d MMM yyyy HH:mm:ss",
        "EEE, d MMM yyyy",
        "yyyy-MM-dd'T'HH:mm:ss'Z' HH:mm",
        "MM/dd/yyyy HH:mm:ss a"
    };
    
    /**
     * Two-digit years (the 'yy' in the dd-MMM-yy pattern) resolve into the hundred years starting
     * at this point, so they never land in the century before it.
     */
    private static final Date CENTURY_START = new GregorianCalendar(2001, Calendar.FEBRUARY, 1).getTime();
    
    private final LinkedList<DateFormat> dateFormats = new LinkedList<DateFormat>();
    
    public RssDateParser() {
        for (int i = 0; i < datePatterns.length; i++) {
            // Locale.ENGLISH keeps day and month names such as 'Mon' or 'Feb' parseable whatever
            // the device locale is.
            SimpleDateFormat dateFormat = new SimpleDateFormat(datePatterns[i], Locale.ENGLISH);
            dateFormat.set2DigitYearStart(CENTURY_START);
            dateFormats.add(dateFormat);
        }
    }
    
    public Date parseDateString(String value) {
        return parseDateString(value, true);
    }
    
    /**
     * Blank input, or input of at most two characters, skips parsing entirely. With
     * conditionalErrorLogging false, such input or any unparseable value returns null. With true,
     * the same input logs an error and returns the current time.
     */
    public Date parseDateString(String value, boolean conditionalErrorLogging) {
        Date result = null;
        
        if (!StringUtils.isBlank(value) && value.length() > 2) {
            // converting "...Z" to "... UTC"
            if (value.charAt(value.length() - 1) == 'Z') {
                // Walks back over any whitespace before the trailing Z, so both '...:05Z' and
                // '...:05  Z' become '...:05 UTC', which the zzz patterns accept.
                int tscan = value.length() - 1; 
                while (tscan >= 1) {
                    if (Character.isWhitespace(value.charAt(tscan - 1))) tscan--; 
                    else break;
                }
                value = value.substring(0, tscan) + " UTC";
            }
            
            // trying all formats from last successfully used to oldest for best speed
            for (Iterator<DateFormat> iterator = dateFormats.iterator(); iterator.hasNext();) {
                DateFormat dateFormat = iterator.next();
                try {
                    result = dateFormat.parse(value);
                    // move successful format to list begin for faster use on next line
                    if (dateFormats.getFirst() != dateFormat) {
                        // Removing through the iterator and then breaking right away keeps the
                        // list consistent: the iterator is never used again after addFirst changes
                        // the list.
                        iterator.remove();
                        dateFormats.addFirst(dateFormat);
                    }
                    break;
                }
                catch (ParseException e) {
                }
            }
            
            if (result == null) {
                try {
                    result = new Date(value);
                }
                catch (Throwable e) {
                    AppContext.logger().warn(this, "can't parse date " + value + " " + e);
                }
            }
        }

        if (result == null && conditionalErrorLogging) {
            AppContext.logger().error(this, "error parsing rss date '" + value + "', using current date");
            result = new Date();
        }
        
        return result;
    }
}
