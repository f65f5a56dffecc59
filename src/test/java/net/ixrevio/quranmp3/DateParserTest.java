/*
 * Checks DateParser.parse on date strings in feed style. The weekday may be missing or spelled
 * out, the day may have one digit, the year two, seconds may be absent, and the zone may be an
 * offset or a name. Unreadable input gives null.
 */
package net.ixrevio.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {

    // 2020-09-07T10:00:00Z
    private static final long SEP_7_10H = 1599472800000L;

    @Test
    public void readsTheFormsAFeedMayUse() {
        assertEquals(SEP_7_10H, DateParser.parse("Mon, 07 Sep 2020 10:00:00 +0000").getTime());
        assertEquals(SEP_7_10H, DateParser.parse("Mon, 7 Sep 2020 10:00:00 GMT").getTime());
        assertEquals(SEP_7_10H, DateParser.parse("07 Sep 2020 10:00:00 UT").getTime());
        assertEquals(SEP_7_10H, DateParser.parse("Mon, 07 Sep 20 10:00 Z").getTime());
        // 13:00 at +0300 and 06:00 EDT, which is four hours behind UTC, both come to 10:00 UTC.
        assertEquals(SEP_7_10H, DateParser.parse("Monday, 07 September 2020 13:00:00 +0300").getTime());
        assertEquals(SEP_7_10H, DateParser.parse("Mon, 07 Sep 2020 06:00:00 EDT").getTime());
        // 05:00 at -0530 is 10:30 UTC, 30 minutes after the constant.
        assertEquals(SEP_7_10H + 30 * 60000L, DateParser.parse("Mon, 07 Sep 2020 05:00:00 -0530").getTime());
        assertEquals(22672800000L, DateParser.parse("Sun, 20 Sep 70 10:00:00 GMT").getTime());
    }

    @Test
    public void unreadableDateGivesNull() {
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("2020-09-07"));
        // A day that the month lacks and hour 25 are both rejected rather than rolled over, and
        // null input gives null instead of throwing.
        assertNull(DateParser.parse("31 Feb 2020 10:00:00 GMT"));
        assertNull(DateParser.parse("07 Sep 2020 25:00 GMT"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }
}
