/*
 * Checks the date and string helpers: day names "Today", "Yesterday" or a weekday and date,
 * zero-padded times, backup name suffixes that parse back to the minute, capitalizing, and amount
 * formatting and parsing.
 */
package ch.seltaren.android.traveldiary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** util.DateHelpers and util.StringHelpers. */
public class HelpersTest {

    @Test
    public void datesShowTodayYesterdayOrTheDayAndPaddedTime() {
        // Day and month names depend on the default locale, so US is pinned; finally restores the
        // old one for other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            Calendar now = new GregorianCalendar();
            assertEquals("Today", DateHelpers.dateToDisplayString(now.getTime()));
            now.add(Calendar.DATE, -1);
            assertEquals("Yesterday", DateHelpers.dateToDisplayString(now));
            Calendar may = new GregorianCalendar(2024, Calendar.MAY, 3, 7, 5);
            // 3 May 2024 is a Friday, and the day is padded to two digits.
            assertEquals("Friday, May 03", DateHelpers.dateToDisplayString(may.getTime()));
            // Both fields are padded: 7:05 becomes "07:05".
            assertEquals("07:05", DateHelpers.timeToDisplayString(may));
            may.set(Calendar.HOUR_OF_DAY, 12);
            assertEquals("12:05", DateHelpers.timeToDisplayString(may.getTime()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void backupSuffixReadsBackToTheMinute() {
        // Floors to the minute because the suffix holds no seconds; for example, 12:34:56.789
        // becomes 12:34:00.000.
        long before = System.currentTimeMillis() / 60000 * 60000;
        long read = DateHelpers.getCalendarFromBackupSuffix(DateHelpers.getGeneratedFileNamePart()).getTimeInMillis();
        assertTrue(read >= before && read <= System.currentTimeMillis());
        // "kk" writes midnight as hour 24
        assertEquals(new GregorianCalendar(2024, Calendar.MAY, 3, 0, 30).getTime(),
                DateHelpers.getCalendarFromBackupSuffix("20240503-2430").getTime());
    }

    @Test
    public void stringsCapitalizeFormatAndParse() {
        assertEquals("Zurich", StringHelpers.capitalize("zurich"));
        // An apostrophe separates the thousands, with two decimals.
        assertEquals("1'234.50", StringHelpers.formatAmountForDisplay(1234.5));
        // Formatting for a form field and parsing back gives the same number.
        assertEquals(1234.5, StringHelpers.parseAmount(StringHelpers.formatAmountForFormfield(1234.5)), 0);
        // Unparseable text yields NaN rather than an exception.
        assertTrue(StringHelpers.parseAmount("abc").isNaN());
    }
}
