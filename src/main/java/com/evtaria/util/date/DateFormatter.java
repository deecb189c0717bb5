package com.evtaria.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats the time of an event payload, in the calendar's own time zone.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String format(Calendar calendar) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Z prints an offset
        // such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }
}
