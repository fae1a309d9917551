// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.internal.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The svn:date format, YYYY-MM-DDTHH:MM:SS.ffffffZ in UTC. */
public class SVNDate  {
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?Z?");

    public static String formatDate(Date date) { return formatDate(date, true); }

    public static String formatDate(Date date, boolean formatZeroDate) {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date) + "000Z";
    }

    public static String formatHumanDate(Date date, TimeZone timeZone) {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z (EEE, dd MMM yyyy)", Locale.ENGLISH);
        format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return format.format(date);
    }

    /** Parses the svn:date format; null for text in another form. */
    public static Date parseDate(String text) {
        if (text == null) return null;
        Matcher m = DATE.matcher(text.trim());
        if (!m.matches()) return null;
        java.util.Calendar calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        // Digits past the millisecond are dropped: "123456" gives 123 ms, and "5" pads to "500"
        // for 500 ms. Since formatDate also pads with "000", microseconds never survive a round
        // trip here, unlike SVNKit, whose SVNDate keeps them.
        String fraction = m.group(7) == null ? "0" : (m.group(7) + "00").substring(0, 3);
        calendar.set(java.util.Calendar.MILLISECOND, Integer.parseInt(fraction));
        return calendar.getTime();
    }
}
