/*
 * Turns a feed date string into a Date with one regular expression match. The groups give day,
 * month, year, time and zone, and the month is found by its position in MONTHS. A non-lenient UTC
 * calendar rejects impossible fields, and the zone offset is subtracted at the end to reach UTC.
 */
package net.ixrevio.quranmp3;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the RFC 822 dates of podcast feeds ("Mon, 07 Sep 2020 10:00:00 +0000"): the weekday
 * is optional, the year has 2 or 4 digits, the seconds may be missing, and the zone is a numeric
 * offset or a name (UT, GMT, Z, the US zones; other names count as UTC). Returns null for a date
 * it cannot read, so callers can show the text as given.
 */
public final class DateParser {

    /**
     * The whole string must match. Group 1 is the day, 2 the first three letters of the month
     * (longer names and a trailing dot are allowed), 3 the year, 4 the hour, 5 the minute, 6 the
     * optional seconds and 7 the optional zone.
     */
    private static final Pattern RFC822 = Pattern.compile(
            "\\s*(?:[a-z]{3,9}\\s*,?\\s*)?(\\d{1,2})\\s+([a-z]{3})[a-z]*\\.?\\s+(\\d{4}|\\d{2})"
            + "\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([+-]\\d{4}|[a-z]{1,5})?\\s*",
            Pattern.CASE_INSENSITIVE);

    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
    private static final String[] ZONES = {"EST", "EDT", "CST", "CDT", "MST", "MDT", "PST", "PDT"};
    private static final int[] ZONE_HOURS = {-5, -4, -6, -5, -7, -6, -8, -7};

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = RFC822.matcher(text);
        if (!m.matches()) {
            return null;
        }
        // Each month takes three letters of MONTHS, so a real month starts at a multiple of 3:
        // "sep" is at 24, month 8 in Calendar's zero-based count, while "anf", found at 1 across
        // two months, is rejected.
        int month = MONTHS.indexOf(m.group(2).toLowerCase(Locale.US));
        if (month < 0 || month % 3 != 0) {
            return null;
        }
        int year = Integer.parseInt(m.group(3));
        if (m.group(3).length() == 2) {
            // Two-digit years as RFC 2822 reads them: 00-49 are 2000-2049, 50-99 are 1950-1999.
            year += year < 50 ? 2000 : 1900;
        }
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setLenient(false);
        // The calendar starts at the current time; clear() drops that, so the milliseconds are 0
        // and only the parsed fields count.
        calendar.clear();
        calendar.set(year, month / 3, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        long time;
        try {
            time = calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;  // a field out of range, e.g. 31 Feb or 25:00
        }
        // A local time is ahead of UTC by its offset, so subtracting the offset gives the instant:
        // 10:00 at +0200 is 08:00 UTC.
        return new Date(time - zoneOffsetMinutes(m.group(7)) * 60000L);
    }

    private static int zoneOffsetMinutes(String zone) {
        if (zone == null) {
            return 0;
        }
        char sign = zone.charAt(0);
        if (sign == '+' || sign == '-') {
            // "+0530" gives 5 * 60 + 30 = 330 minutes; the pattern guarantees four digits after
            // the sign.
            int minutes = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3));
            return sign == '-' ? -minutes : minutes;
        }
        for (int i = 0; i < ZONES.length; i++) {
            if (ZONES[i].equalsIgnoreCase(zone)) {
                return ZONE_HOURS[i] * 60;
            }
        }
        // UT, GMT, Z and any other name the pattern lets through are read as UTC.
        return 0;
    }
}
