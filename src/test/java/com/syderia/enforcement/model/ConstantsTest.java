/*
 * Checks Constants' formatting helpers. Reference codes are split into groups of four and joined
 * back. Dates follow set patterns, with a fallback value for a null date. Time spans are built
 * from seconds, minutes and milliseconds. The default locale is set to US before each test and
 * restored after, so month and day names and AM/PM do not depend on the machine.
 */
package com.syderia.enforcement.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConstantsTest {

    /**
     * Holds the machine's locale between setUp and tearDown.
     */
    private Locale _defaultLocale;

    @Before
    public void setUp() {
        _defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(_defaultLocale);
    }

    @Test
    public void referenceCodeFormatsInGroupsAndUnformatsBack() {
        // Twelve characters become three groups of four, "SA17 0000 0000".
        // formatReferenceCodeForTicket also upper-cases, as the lower-case input shows.
        String code = "SA1700000000";

        assertEquals("SA17 0000 0000", Constants.formatReferenceCode(code));
        assertEquals(code, Constants.unformatReferenceCode(Constants.formatReferenceCode(code)));
        assertEquals("SA17 0000 0000", Constants.formatReferenceCodeForTicket("sa1700000000"));
        assertEquals(code, Constants.unformatReferenceCode(Constants.formatReferenceCodeForTicket(code)));

        // Plates, block numbers and dashed dev codes are left as they are, both ways.
        assertEquals("ABC123", Constants.formatReferenceCode("ABC123"));
        assertEquals("DETAILED-LOC-TICKET", Constants.formatReferenceCode("DETAILED-LOC-TICKET"));
        assertEquals("DETAILED-LOC-TICKET", Constants.unformatReferenceCode("DETAILED-LOC-TICKET"));
        // A null code unformats to an empty string, not null.
        assertEquals("", Constants.unformatReferenceCode(null));
    }

    @Test
    public void dateFormatsGiveTheirPatternOrTheDefaultForNoDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field first, milliseconds included, so only the values set count.
        // The hour 15 and minute 5 then show as 03:05PM.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 5, 15, 5, 9);
        Date date = calendar.getTime();

        assertEquals("03:05PM", Constants.getShortTimeFormatOrDefault(date, ""));
        assertEquals("05 Mar 2024 03:05PM", Constants.getLongTimeFormatOrDefault(date, ""));
        assertEquals("05 Mar 2024 03:05:09PM", Constants.getLongTimeWithSecsFormatOrDefault(date, ""));
        assertEquals("05 Mar 2024", Constants.getMediumTimeFormatOrDefault(date, ""));
        assertEquals("Mar 2024", Constants.getNoDayMediumTimeFormatOrDefault(date, ""));
        assertEquals("05/03/2024", Constants.getMediumTimeFormatWithSlashOrDefault(date, ""));
        assertEquals("05/03/24", Constants.getShortDateFormatOrDefault(date, ""));
        assertEquals("05 March 2024", Constants.getLongDateFormatOrDefault(date, ""));
        assertEquals("Tuesday", Constants.getDayOfWeekOrDefault(date, ""));

        // For a null date the fallback comes back as given, even null.
        assertEquals("N/A", Constants.getLongTimeFormatOrDefault(null, "N/A"));
        assertEquals("", Constants.getShortTimeFormatOrDefault(null, ""));
        assertNull(Constants.getLongTimeWithSecsFormatOrDefault(null, null));
    }

    @Test
    public void timeSpansShowHoursOnlyFromOneHour() {
        assertEquals("0m 0s", Constants.getShortTimeFormatFromTimeInterval(0));
        // 3725 seconds is 3600 + 120 + 5, so "1h 2m 5s". Zero still shows minutes and seconds, and
        // hours only appear from one hour up.
        assertEquals("1h 2m 5s", Constants.getShortTimeFormatFromTimeInterval(3725));
        assertEquals("15m", Constants.getShortTimeFormatFromMinutes(15));
        assertEquals("1h 30m", Constants.getShortTimeFormatFromMinutes(90));
        assertEquals("1h 2m 5s left", Constants.getShortTimeFormatFromSeconds(3725, true, true));
        // A negative span shows its size with "ago", and a positive one shows "left".
        assertEquals("1m 30s ago", Constants.getShortTimeFormatFromSeconds(-90, true, true));
        // 65000 milliseconds is 65 seconds, one minute and five seconds, "1:05".
        assertEquals("1:05", Constants.getTimeFormatFromMilliseconds(65000));
    }
}
