/*
 * Fixes the default time zone eight hours ahead of the server clock for each test, then checks how
 * timestamps parse, convert and format, and how number parsing falls back to a default.
 */
package com.app.intelligent.snapsell.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

/** Server timestamps against the device's clock, and the parsing helpers forms rely on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * TimeZone.setDefault changes the whole JVM, so the old zone is kept here and put back in
     * restore(); otherwise the shift would leak into later tests.
     */
    private TimeZone saved;

    @Before
    public void eightHoursAheadOfTheServer() {
        saved = TimeZone.getDefault();
        // This zone has no daylight saving, so the device is always exactly eight hours ahead and
        // the expected strings below stay the same all year.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void serverTimestampsConvertBothWays() {
        // With true, the text is read as server time and moved to device time. With false, it is
        // kept as written.
        Date real = Utils.parseTimeDateFromString("2026-01-02 03:04:05", true);
        Date asRead = Utils.parseTimeDateFromString("2026-01-02 03:04:05", false);

        // A worked case: 03:04:05 on the server plus eight hours formats as 11:04:05 in the device
        // zone.
        assertEquals("2026-01-02 11:04:05", Utils.formatDateTime(real));
        assertEquals("2026-01-02 03:04:05", Utils.formatDateTime(asRead));
        // The two conversions shift by the same eight hours, so each one turns one parse into the
        // other.
        assertEquals(real, Utils.convertServerDateToLocalDate(asRead));
        assertEquals(asRead, Utils.convertLocalDateToServerDate(real));
        assertEquals("2026-01-02", Utils.formatDate(real));
        assertNull(Utils.parseTimeDateFromString("not a date", true));
    }

    @Test
    public void numbersFallBackToTheDefault() {
        // Surrounding spaces are trimmed before parsing. Text that is not a number gives back the
        // default, 1.
        assertEquals(12, Utils.parseInteger(" 12 ", 1));
        assertEquals(1, Utils.parseInteger("twelve", 1));
        assertEquals(2.5, Utils.parseDouble("2.5", 0), 0);
        assertEquals(0, Utils.parseDouble("", 0), 0);
        assertEquals(true, Utils.isStringEmpty("  "));
    }
}
